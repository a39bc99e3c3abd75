package com.example.gif;

public final class R {
	public static final class drawable {
		public static final int ag=0x7f02005a;
		public static final int ic_launcher=0x7f02048c;
		public static final int loading_refresh_icon=0x7f020494;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f080018;
		public static final int activity_vertical_margin=0x7f080055;
	}
	public static final class attr {
        public static final int freezesAnimation=0x7f010120;
        public static final int gifSource=0x7f01011e;
        public static final int isOpaque=0x7f01011f;
	}
	public static final class id {
		public static final int action_settings=0x7f0e01f6;
		public static final int gif_image=0x7f0e009f;
		public static final int network_gifimageview=0x7f0e00a0;
        public static final int textView1=0x7f0e00a1;
        public static final int textView2=0x7f0e00a2;
        public static final int textView3=0x7f0e00a3;
        public static final int tv_bendi=0x7f0e009e;
	}
	public static final class layout {
		public static final int activity_main=0x7f04001a;
	}
	public static final class menu {
		public static final int main=0x7f0f0000;
	}
	public static final class string {
		public static final int action_settings=0x7f070021;
		public static final int app_name=0x7f070022;
		public static final int hello_world=0x7f070033;
	}
	public static final class styleable {
        public static final int[] GifTextureView = {
        	0x7f01011e, 0x7f01011f
        };
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView = {
        	0x7f010120
        };
        public static final int GifView_freezesAnimation = 0;
	}
	public static final class style {
        public static final int AppBaseTheme=0x7f0900a1;
        public static final int AppTheme=0x7f0900a2;
	}
}
