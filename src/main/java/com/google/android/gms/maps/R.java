package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130837548;
        public static final int backgroundColor = 2130837558;
        public static final int cameraBearing = 2130837581;
        public static final int cameraMaxZoomPreference = 2130837582;
        public static final int cameraMinZoomPreference = 2130837583;
        public static final int cameraTargetLat = 2130837584;
        public static final int cameraTargetLng = 2130837585;
        public static final int cameraTilt = 2130837586;
        public static final int cameraZoom = 2130837587;
        public static final int latLngBoundsNorthEastLatitude = 2130837706;
        public static final int latLngBoundsNorthEastLongitude = 2130837707;
        public static final int latLngBoundsSouthWestLatitude = 2130837708;
        public static final int latLngBoundsSouthWestLongitude = 2130837709;
        public static final int liteMode = 2130837783;
        public static final int mapId = 2130837786;
        public static final int mapType = 2130837787;
        public static final int uiCompass = 2130837890;
        public static final int uiMapToolbar = 2130837891;
        public static final int uiRotateGestures = 2130837892;
        public static final int uiScrollGestures = 2130837893;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130837894;
        public static final int uiTiltGestures = 2130837895;
        public static final int uiZoomControls = 2130837896;
        public static final int uiZoomGestures = 2130837897;
        public static final int useViewLifecycle = 2130837898;
        public static final int zOrderOnTop = 2130837911;

        private attr() {
        }
    }

    public static final class id {
        public static final int hybrid = 2131165338;
        public static final int none = 2131165378;
        public static final int normal = 2131165379;
        public static final int satellite = 2131165420;
        public static final int terrain = 2131165470;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        public static final int MapAttrs_uiCompass = 16;
        public static final int MapAttrs_uiMapToolbar = 17;
        public static final int MapAttrs_uiRotateGestures = 18;
        public static final int MapAttrs_uiScrollGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static final int MapAttrs_uiTiltGestures = 21;
        public static final int MapAttrs_uiZoomControls = 22;
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        public static final int MapAttrs_zOrderOnTop = 25;
        public static final int[] MapAttrs = new int[]{2130837548, 2130837558, 2130837581, 2130837582, 2130837583, 2130837584, 2130837585, 2130837586, 2130837587, 2130837706, 2130837707, 2130837708, 2130837709, 2130837783, 2130837786, 2130837787, 2130837890, 2130837891, 2130837892, 2130837893, 2130837894, 2130837895, 2130837896, 2130837897, 2130837898, 2130837911};

        private styleable() {
        }
    }
}
