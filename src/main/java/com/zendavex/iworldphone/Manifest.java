package com.zendavex.iworldphone;

public final class Manifest {
    /**
     * 使用地图服务需要的权限
     */
    public static final class permission {
        /**
         * Permission name built from the app package com.zendavex.iworldphone.
         */
        public static final String MAPS_RECEIVE = "com.zendavex.iworldphone.permission.MAPS_RECEIVE";
    }
}
