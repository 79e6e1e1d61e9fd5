// Stand-in for the umeng ad SDK's HolderParams (outside code).
package com.umeng.newxp.common;

import com.umeng.newxp.view.handler.utils.ImageLoader;

public class HolderParams {
    public ImageLoader.ImageListener imageListener;
}
