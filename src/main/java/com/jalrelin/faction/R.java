package com.jalrelin.faction;

/**
 * Resource IDs.
 */
public final class R {

    public static final class color {
        public static int faction_icon_bg = 0x7f050031;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_instagram = 0x7f07005d;
        public static int ic_tiktok = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f07005e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class font {
        public static int inter = 0x7f080000;

        private font() {
        }
    }

    public static final class style {
        public static int Theme_Faction = 0x7f0f010f;

        private style() {
        }
    }

    private R() {
    }
}
