package com.quavotia.lantern;

public final class R {
	public final static class color {
		public final static int colorAccent = 2130771968;
		public final static int colorPrimary = 2130771969;
		public final static int colorPrimaryDark = 2130771970;
	}

	public final static class drawable {
		public final static int notify_icon_small = 2130837504;
		public final static int unity_static_splash = 2130837505;
	}

	public final static class mipmap {
		public final static int app_icon = 2130903040;
		public final static int app_icon_round = 2130903041;
	}

	public final static class string {
		public final static int app_name = 2130968576;
		public final static int game_view_content_description = 2130968577;
	}

	public final static class style {
		public final static int BaseUnityTheme = 2131034112;
		public final static int UnityThemeSelector = 2131034113;
		public final static int UnityThemeSelector_Translucent = 2131034114;
	}
}
