package com.daldato.optimizer.engine;

import static com.daldato.optimizer.engine.EngineTestSupport.freshEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.daldato.optimizer.engine.antispam.AntiSpamFactory;
import com.daldato.optimizer.engine.antispam.ILocationCodec;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import garvorio.LocationCodecFactory;
import garvorio.PhoneLocationDataUpdateManager;

@RunWith(RobolectricTestRunner.class)
public class LocationCodecTest {

    @Test
    public void locationsAndPublicNamesFromTheShippedData() throws Exception {
        Application app = freshEngine();
        ILocationCodec codec = AntiSpamFactory.getInstance().createLocationCodecManger(app);
        LocationCodecFactory.getInstance().init(app);

        assertEquals("北京 中国移动", codec.getLocation("+86 138-0013-8000"));
        assertEquals("广东广州", codec.getLocation("02087654321"));
        assertEquals("深圳", codec.getLocation("075512345678", true, false));
        assertEquals("中国电信", codec.getLocation("18912345678"));
        assertNull(codec.getLocation("99999"));
        assertEquals("中国移动客服", codec.getPublicLocation("10086"));
        assertNull(codec.getPublicLocation("13800138000"));
        assertTrue(codec.getProvinceSet().contains("广东"));
        assertEquals(4, codec.getCitiesForProvince("广东").size());
        assertEquals("江苏", codec.getProviceForCity("0512"));
    }

    @Test
    public void updatedLocationDatabaseIsReadBack() throws Exception {
        Application app = freshEngine();
        File update = new File(app.getCacheDir(), "location_update");
        FileOutputStream out = new FileOutputStream(update);
        out.write("0999|新疆|伊犁\n1350999|0999|中国移动\n".getBytes("UTF-8"));
        out.close();

        assertTrue(PhoneLocationDataUpdateManager.getInstance(app).importDatabase(update));
        assertEquals("新疆伊犁 中国移动", LocationCodecFactory.getInstance().getLocation("13509991234"));
    }
}
