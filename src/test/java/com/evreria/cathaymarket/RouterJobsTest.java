package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.evreria.cathaymarket.service.MktService;
import com.evreria.cathaymarket.ui.ActivityCheckRoute;
import com.evreria.cathaymarket.ui.ActivityWritePhone;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import storeserver.Cloud;
import storeserver.Router;

/**
 * The jobs that talk to the store's router (the stand-in storeserver.Router on store.gateway:8801): the app on the
 * store's Wi-Fi binds MktService as it does after the splash, which opens the router link, learns the router's id and
 * passes the router's verification; then diagnostics, clerk login and the verification that opens internet access.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterJobsTest {
    private final Router router = new Router("00:1A:2B:3C:4D:5E");
    private Cloud cloud;
    private ServiceController<MktService> svc;

    @Before
    public void onStoreWifi() throws Exception {
        cloud = StorePhone.cloud();
        NetworkStatus.getInstance().isWifiConnectedNotwork(); // the splash's probe: the store has internet to share
        StorePhone.await(10000, () -> PreferenceSetting.instance().getIsConnectNetworkState(StorePhone.app()));
        router.start();
        shadowOf((ConnectivityManager) StorePhone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) StorePhone.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        svc = Robolectric.buildService(MktService.class);
        shadowOf(StorePhone.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StorePhone.app(), MktService.class),
                new ComponentName(StorePhone.app(), MktService.class), svc.get().onBind(null));
        MktApp.instance().bindService();
        svc.create();
        StorePhone.await(10000, () -> router.verifications.size() == 1);
        assertEquals(Arrays.asList(true), router.verifications);
    }

    @After
    public void leave() {
        svc.destroy();
        router.stop();
        cloud.stop();
    }

    private static String toastAfterClick(Activity a, int button) throws Exception {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        StorePhone.await(10000, () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void routeCheckButtonsShowRouterState() throws Exception {
        Activity check = Robolectric.buildActivity(ActivityCheckRoute.class).setup().get();

        assertEquals("激活状态：未激活，升级状态：初始", toastAfterClick(check, R.id.btn_query_state));
        assertEquals("路由器已收到激活指令", toastAfterClick(check, R.id.btn_activation));
        assertEquals("路由器已收到升级指令", toastAfterClick(check, R.id.btn_firmware_update));
        assertEquals("激活状态：已激活，升级状态：升级中", toastAfterClick(check, R.id.btn_query_state));
    }

    @Test
    public void clerkPhoneReachesRouter() throws Exception {
        Activity login = Robolectric.buildActivity(ActivityWritePhone.class).setup().get();
        ((EditText) login.findViewById(R.id.input_mobile)).setText("13800138000");
        login.findViewById(R.id.go_button).performClick();

        StorePhone.await(10000, () -> !router.phones.isEmpty());
        assertEquals(Arrays.asList("13800138000"), router.phones);
    }

    @Test
    public void searchAsksRouterToOpenAccess() throws Exception {
        Activity market = Robolectric.buildActivity(FrameFragmemt.class).setup().get();

        assertEquals("上网通道已开启", toastAfterClick(market, R.id.btn_header_search));
        assertEquals(Arrays.asList(true, true), router.verifications);
        assertEquals(Router.ACCESS_MINUTES, router.minutesLeft());
    }
}
