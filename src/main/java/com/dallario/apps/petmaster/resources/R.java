package com.dallario.apps.petmaster.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131820545;
    }

    public static final class style {
        private style() {
        }

        public static final int UnityThemeSelector = 2131689756;
    }
}
