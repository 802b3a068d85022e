package com.mirarex.pbandroid;

public final class R {
    public static final class integer {
        // aapt resource value: 0x7f0a0002
        public static final int database_version=0x7f0a0002;
        
        // aapt resource value: 0x7f0a0000
        public static final int selected_photo_width=0x7f0a0000;
        
        // aapt resource value: 0x7f0a0001
        public static final int selected_photo_height=0x7f0a0001;
    }
    
    public static final class anim {
        // aapt resource value: 0x7f040000
        public static final int button_anim=0x7f040000;
        
        // aapt resource value: 0x7f040001
        public static final int cycle=0x7f040001;
    }
    
    public static final class attr {
        // aapt resource value: 0x7f010000
         public static final int orientation=0x7f010000;
        
        // aapt resource value: 0x7f010001
        public static final int animationBitmapFormat=0x7f010001;
       // aapt resource value: 0x7f010002
         public static final int closure=0x7f010002;
    }
    
    public static final class color {
        public static final int transparent=0x7f050019;
    	public static final int brown=0x7f050017;
    	public static final int lightgreen=0x7f05001c;
    	public static final int textgreen=0x7f05001b;
    	public static final int textred=0x7f05001a;
        // aapt resource value: 0x7f050000
        public static final int TextColorBlack=0x7f050000;
        // aapt resource value: 0x7f050001
        public static final int TextColorWhite=0x7f050001;
        // aapt resource value: 0x7f050002
        public static final int TextColorGray=0x7f050002;
    	
        // aapt resource value: 0x7f050003
        public static final int ToastBgColor=0x7f050003;
        
        // aapt resource value: 0x7f050004
        public static final int btnColor=0x7f050004;
        
        // aapt resource value: 0x7f050005
        public static final int textColorforItemTitle=0x7f050005;
        
        // aapt resource value: 0x7f050006
        public static final int secondbtntextColor=0x7f050006;  //第二按钮字体颜色
        
        // aapt resource value: 0x7f050008
        public static final int bgColor=0x7f050008;//背景颜色
        
        // aapt resource value: 0x7f050009
        public static final int downLoadTextNomal=0x7f050009;//默认文本颜色
        
        // aapt resource value: 0x7f05000a
        public static final int downLoadTextPressed=0x7f05000a;//点击文本颜色
        
        // aapt resource value: 0x7f05000b
        public static final int downLoadBackNomal=0x7f05000b;//默认可用按钮颜色
        
        // aapt resource value: 0x7f05000c
        public static final int downLoadBackFocus=0x7f05000c;//文本框获得焦点颜色
        
        // aapt resource value: 0x7f05001d
        public static final int addresspickselect=0x7f05001d; 
        
   
        // aapt resource value: 0x7f05000d
        public static final int downLoadBackPressed=0x7f05000d;//点击按钮颜色
        
        // aapt resource value: 0x7f05000e
        public static final int dialog_tiltle_blue=0x7f05000e;//对话框标题栏背景颜色
        
        // aapt resource value: 0x7f05000f
        public static final int focus_color=0x7f05000f;//文本框获得焦点颜色
        
        // aapt resource value: 0x7f050010
        public static final int transparentBlack=0x7f050010;//透明黑色

        // aapt resource value: 0x7f050012
        public static final int darkgrey=0x7f050012;
        
        // aapt resource value: 0x7f050015
        public static final int blue=0x7f050015;
        
        // aapt resource value: 0x7f050014
        public static final int green=0x7f050014;
        
        // aapt resource value: 0x7f050013
        public static final int red=0x7f050013;
        
        // aapt resource value: 0x7f050011
        public static final int white=0x7f050011;
        
        // aapt resource value: 0x7f050016
        public static final int list=0x7f050016;
     
        // aapt resource value: 0x7f050018
        public static final int darkbrown=0x7f050018;
        
        // aapt resource value: 0x7f050007
        public static final int textColorforCheckBox=0x7f050007;
        
     
        public static final int greenbuttomtext=0x7f05001e;
        
    }
    
    public static final class dimen {
        // aapt resource value: 0x7f090000
        public static final int activity_horizontal_margin=0x7f090000;
    
        // aapt resource value: 0x7f090001
        public static final int activity_vertical_margin=0x7f090001;
    
        // aapt resource value: 0x7f090002
        public static final int textSize=0x7f090002;
    	
        // aapt resource value: 0x7f090003
     	public static final int tvtitle=0x7f090003;
     
     	//Menu字体大小的值
        // aapt resource value: 0x7f090004
     	public static final int tvmenu=0x7f090004;
     	
     	//Button的高度
        // aapt resource value: 0x7f090005
     	public static final int button=0x7f090005;
     	
     	//提示语句字体大小
        // aapt resource value: 0x7f090007
     	public static final int tvhint=0x7f090007;
     	
     	//小按钮的宽度
        // aapt resource value: 0x7f090006
     	public static final int btnReturn=0x7f090006;
     	
     	//大按钮的高度
        // aapt resource value: 0x7f09000d
     	public static final int LargeBtnHeight=0x7f09000d;
     	
     	//Table Row的高度
        // aapt resource value: 0x7f090010
     	public static final int TableRowHeight=0x7f090010;
     	
     	//Title height
        // aapt resource value: 0x7f09000c
     	public static final int TitleBar=0x7f09000c;
     	
    	//验证码输入字体大小
        // aapt resource value: 0x7f090008
     	public static final int codeInputFontSize=0x7f090008;
     	
     	//验证码输入框的高度值
        // aapt resource value: 0x7f090012
     	public static final int codeInputViewHeight=0x7f090012;
     	
     	//验证码输入框的宽度值
        // aapt resource value: 0x7f090013
     	public static final int codeInputViewWidth=0x7f090013;
     	
    	//分享时出现的按钮之间的间隔值
        // aapt resource value: 0x7f090011
     	public static final int shareButonMarginLeftOrRight=0x7f090011;
     	
        // aapt resource value: 0x7f09000e
     	public static final int OrderbottomBtn=0x7f09000e; 

     	// 付款和马上提交按钮的大小
        // aapt resource value: 0x7f09000f
     	public static final int PayAndSubmitBtn=0x7f09000f;
        // aapt resource value: 0x7f090009
     	public static final int selectedPhotoListTitleHeight=0x7f090009;
        // aapt resource value: 0x7f09000a
     	public static final int buttonInTitleWidth=0x7f09000a;
        // aapt resource value: 0x7f09000b
     	public static final int buttonInTitleHeight=0x7f09000b;
     	//小圆点的大小
        // aapt resource value: 0x7f090014
     	public static final int view_pager_dots_size=0x7f090014;
    }
    
    public static final class drawable {
    	
    	// aapt resource value: 0x7f020001
        public static final int add_button=0x7f020001;
        
        // aapt resource value: 0x7f020002
        public static final int albums_bg=0x7f020002;
        
        // aapt resource value: 0x7f020003
        public static final int albums_bg_pressed=0x7f020003;
        
        // aapt resource value: 0x7f020004
        public static final int albums_bg_style=0x7f020004;
        
        // aapt resource value: 0x7f020005
        public static final int albums_icon_bg=0x7f020005;
        
        // aapt resource value: 0x7f02000d
        public static final int book_middle=0x7f02000d;
        
        // aapt resource value: 0x7f02000e
        public static final int br_prev=0x7f02000e;
        
        // aapt resource value: 0x7f02000f
        public static final int br_prev_pressed=0x7f02000f;
        
        // aapt resource value: 0x7f020026
        public static final int delete_icon=0x7f020026;
        
        
        
        // aapt resource value: 0x7f020024
        public static final int com_tencent_open_notice_msg_icon_big=0x7f020024;
        
        // aapt resource value: 0x7f02003f
        public static final int ic_launcher=0x7f02003f;
        // aapt resource value: 0x7f020053
        public static final int refresh=0x7f020053;

        // aapt resource value: 0x7f020054
        public static final int refresh_button=0x7f020054;
   
        // aapt resource value: 0x7f020010
        public static final int btn_back=0x7f020010;
        
        // aapt resource value: 0x7f020011
        public static final int btn_back_pressed=0x7f020011;
        
        // aapt resource value: 0x7f020012
        public static final int btn_change_caption=0x7f020012;
        
        // aapt resource value: 0x7f020013
        public static final int btn_change_caption_pressed=0x7f020013;
        
        // aapt resource value: 0x7f020014
        public static final int btn_order=0x7f020014;
        

        // aapt resource value: 0x7f020015
        public static final int btn_order_pressed=0x7f020015;
        
        // aapt resource value: 0x7f02004d
        public static final int order_style=0x7f02004d;
        
        // aapt resource value: 0x7f020016
        public static final int btn_red=0x7f020016;
        
        // aapt resource value: 0x7f020017
        public static final int btn_red_pressed=0x7f020017;
        
        // aapt resource value: 0x7f020018
        public static final int btn_selected=0x7f020018;
        
        // aapt resource value: 0x7f02001d
        public static final int btn_unselected=0x7f02001d;
        
        // aapt resource value: 0x7f02001f
        public static final int calendarbottom=0x7f02001f;        
        
        //选择框
        // aapt resource value: 0x7f020021
        public static final int checkbox_style=0x7f020021; 
        		
        // aapt resource value: 0x7f02002a
        public static final int dialog_bg_normal=0x7f02002a;
        
        // aapt resource value: 0x7f02002d
        public static final int dialog_cut_line=0x7f02002d;
        
        // aapt resource value: 0x7f02002f
        public static final int dialog_split_h=0x7f02002f;
        
        // aapt resource value: 0x7f020030
        public static final int dialog_split_v=0x7f020030;
        
        // aapt resource value: 0x7f02000a
        public static final int blue=0x7f02000a;
        
        // aapt resource value: 0x7f02000b
        public static final int blue_style=0x7f02000b;
        
        // aapt resource value: 0x7f02002b
        public static final int dialog_button_colorlist=0x7f02002b;
        
        // aapt resource value: 0x7f020034
        public static final int green=0x7f020034;
        
        // aapt resource value: 0x7f020035
        public static final int green_style=0x7f020035;
        
        // aapt resource value: 0x7f020037
        public static final int grey=0x7f020037;
        
        // aapt resource value: 0x7f020038
        public static final int grey_style=0x7f020038;
        

        // aapt resource value: 0x7f020048
        public static final int lightgrey=0x7f020048;
        
        // aapt resource value: 0x7f020049
        public static final int lightgrey_style=0x7f020049;
        
  
        // aapt resource value: 0x7f02002c
        public static final int dialog_button_submit=0x7f02002c;
        
        // aapt resource value: 0x7f020029
        public static final int dialog_bg_click=0x7f020029;
        
        // aapt resource value: 0x7f02002e
        public static final int dialog_progress_bg=0x7f02002e;
        
        // aapt resource value: 0x7f020028
        public static final int dialog_bg=0x7f020028;

        // aapt resource value: 0x7f020020
        public static final int check=0x7f020020;

        // aapt resource value: 0x7f020045
        public static final int img_true=0x7f020045;

        // aapt resource value: 0x7f020069
        public static final int wheel_bg=0x7f020069;
        
        // aapt resource value: 0x7f02006a
        public static final int wheel_val=0x7f02006a;
        
        // aapt resource value: 0x7f020007
        public static final int background_share=0x7f020007;
        
        // aapt resource value: 0x7f020023
        public static final int close_share_style=0x7f020023;
        
        // aapt resource value: 0x7f020060
        public static final int share_style=0x7f020060;
        
        
        // aapt resource value: 0x7f020046
        public static final int item_press_bg=0x7f020046;
       
  
        // aapt resource value: 0x7f020061
        public static final int shop_cart_icon=0x7f020061;
        
        // aapt resource value: 0x7f020032
        public static final int flip_guide=0x7f020032;
        
        // aapt resource value: 0x7f020033
        public static final int flip_guide_calendar=0x7f020033;
        
        // aapt resource value: 0x7f020040
        public static final int ic_pengyouquan=0x7f020040;
        
        // aapt resource value: 0x7f020041
        public static final int ic_qqkongjian=0x7f020041;
        
        // aapt resource value: 0x7f020042
        public static final int ic_weibo=0x7f020042;
        
        // aapt resource value: 0x7f020043
        public static final int ic_weixin=0x7f020043;
        
        // aapt resource value: 0x7f020008
        public static final int bg_01=0x7f020008;
        
        // aapt resource value: 0x7f020009
        public static final int bg_02=0x7f020009;
        
    	// aapt resource value: 0x7f020065
    	public static final int title=0x7f020065;
    	
    	// aapt resource value: 0x7f020066
    	public static final int title1=0x7f020066;
        
    	// aapt resource value: 0x7f020062
    	public static final int splash=0x7f020062;
    	
        // aapt resource value: 0x7f020031
        public static final int dot=0x7f020031;
        
        // aapt resource value: 0x7f020044
        public static final int icon=0x7f020044;

        // aapt resource value: 0x7f020000
        public static final int ablum_bg=0x7f020000;
    	
        // aapt resource value: 0x7f020047
        public static final int layout_bg=0x7f020047;
        
        // aapt resource value: 0x7f020027
        public static final int delete_style=0x7f020027;
        
        // aapt resource value: 0x7f020052
        public static final int popup_bg=0x7f020052;
    	
        // aapt resource value: 0x7f020006
        public static final int back_style=0x7f020006;
        
        
        // aapt resource value: 0x7f020059
        public static final int shape_green_corner=0x7f020059;
        
        // aapt resource value: 0x7f02005a
        public static final int shape_grey_corner=0x7f02005a;
    	
        // aapt resource value: 0x7f020057
        public static final int shape_bottom_corner=0x7f020057;
    	
        // aapt resource value: 0x7f020056
        public static final int shape_blue_corner=0x7f020056;
       
    	// aapt resource value: 0x7f02005d
        public static final int shape_top_corner=0x7f02005d;
        
    	// aapt resource value: 0x7f020055
        public static final int refresh_push=0x7f020055;
        
    	// aapt resource value: 0x7f020050
        public static final int pictures_select_icon_selected=0x7f020050;
        
    	// aapt resource value: 0x7f020051
        public static final int pictures_select_icon_unselected=0x7f020051;
        
    	// aapt resource value: 0x7f02005e
        public static final int shape_white_dot=0x7f02005e;
        
    	// aapt resource value: 0x7f02005c
        public static final int shape_red_dot=0x7f02005c;
        
    	// aapt resource value: 0x7f020058
        public static final int shape_four_border=0x7f020058;
        
        // aapt resource value: 0x7f02005b
        public static final int shape_no_corner=0x7f02005b;
        
    	// aapt resource value: 0x7f020022
        public static final int chevron_default=0x7f020022;
        
    	// aapt resource value: 0x7f02003a
        public static final int guide_350_01=0x7f02003a;
        
    	// aapt resource value: 0x7f02003b
        public static final int guide_350_02=0x7f02003b;
        
     	// aapt resource value: 0x7f02003c
        public static final int guide_350_03=0x7f02003c;
        
     	// aapt resource value: 0x7f02003d
        public static final int guide_350_04=0x7f02003d;
        
     	// aapt resource value: 0x7f020019
        public static final int btn_share=0x7f020019;
        
		// aapt resource value: 0x7f02001c
     	public static final int btn_share_pressed=0x7f02001c;
     	
		// aapt resource value: 0x7f02001a
     	public static final int btn_share_close_n=0x7f02001a;
     	
		// aapt resource value: 0x7f02001b
     	public static final int btn_share_close_p=0x7f02001b;
     	
		// aapt resource value: 0x7f02004b
     	public static final int loading=0x7f02004b;
     	
		// aapt resource value: 0x7f02000c
     	public static final int bluepressed=0x7f02000c;
     	
		// aapt resource value: 0x7f02001e
     	public static final int calendar_home=0x7f02001e;
     	
		// aapt resource value: 0x7f020025
     	public static final int corners_bg=0x7f020025;
     	
		// aapt resource value: 0x7f020036
     	public static final int greenpressed=0x7f020036;
     	
		// aapt resource value: 0x7f020039
     	public static final int greypressed=0x7f020039;
     	
		// aapt resource value: 0x7f02003e
     	public static final int home=0x7f02003e;
     	
		// aapt resource value: 0x7f02004a
     	public static final int lightgreypressed=0x7f02004a;
     	
		// aapt resource value: 0x7f02004c
     	public static final int loop=0x7f02004c;
     	
		// aapt resource value: 0x7f02004e
     	public static final int pictures_no=0x7f02004e;
     	
		// aapt resource value: 0x7f02004f
     	public static final int pictures_select_icon=0x7f02004f;
     	
		// aapt resource value: 0x7f02005f
     	public static final int share_board=0x7f02005f;
     	
		// aapt resource value: 0x7f020063
     	public static final int start=0x7f020063;
     	
		// aapt resource value: 0x7f020064
     	public static final int startpressed=0x7f020064;
     	
		// aapt resource value: 0x7f020067
     	public static final int title_background=0x7f020067;
     	
		// aapt resource value: 0x7f020068
     	public static final int whats_new_start_btn=0x7f020068;
    }

    public static final class id {
        public static final int AMTV1=0x7f08001c;
        public static final int AMTV2=0x7f08001d;
        public static final int ARGB_4444=0x7f080003;
        public static final int ARGB_8888=0x7f080002;
        public static final int AlipayTitle=0x7f08005f;
        public static final int ItemImage=0x7f080078;
        public static final int RGB_565=0x7f080004;
        public static final int Shippingfee=0x7f08003c;
        public static final int action_settings=0x7f0800a2;
        public static final int add=0x7f08005c;
        public static final int albumframelayout=0x7f080091;
        public static final int area=0x7f080063;
        public static final int bottomView=0x7f080021;
        public static final int btnBuyAgain=0x7f080082;
        public static final int btnCancel=0x7f080006;
        public static final int btnClose=0x7f080098;
        public static final int btnContinue=0x7f080083;
        public static final int btnOK=0x7f080064;
        public static final int btnPause=0x7f080085;
        public static final int btnPay=0x7f080056;
        public static final int btnQZone=0x7f08009d;
        public static final int btnQuery=0x7f080096;
        public static final int btnQuickPay=0x7f080057;
        public static final int btnRePay=0x7f080087;
        public static final int btnReUpload=0x7f08009f;
        public static final int btnReturn=0x7f08000b;
        public static final int btnReturnHome=0x7f08008a;
        public static final int btnSave=0x7f080008;
        public static final int btnSelectOrder=0x7f08008b;
        public static final int btnShare=0x7f08000c;
        public static final int btnSubmit=0x7f080039;
        public static final int btnWechat=0x7f08009a;
        public static final int btnWechatMoments=0x7f08009b;
        public static final int btnWeibo=0x7f08009c;
        public static final int btn_refresh=0x7f080060;
        public static final int btnnext=0x7f08000d;
        public static final int button_delete=0x7f08007d;
        public static final int button_goToCreate=0x7f080095;
        public static final int button_keep=0x7f08007e;
        public static final int caption_content=0x7f080009;
        public static final int change_caption_layout=0x7f08000f;
        public static final int checkbox_layout=0x7f080040;
        public static final int child_checkbox=0x7f08008e;
        public static final int child_grid=0x7f080059;
        public static final int child_image=0x7f08008d;
        public static final int child_number=0x7f08008f;
        public static final int child_number_hint=0x7f080090;
        public static final int city=0x7f080062;
        public static final int code_num_0=0x7f080046;
        public static final int code_num_1=0x7f080047;
        public static final int code_num_2=0x7f080048;
        public static final int code_num_3=0x7f080049;
        public static final int code_num_4=0x7f08004a;
        public static final int code_num_5=0x7f08004b;
        public static final int code_num_6=0x7f08004c;
        public static final int code_num_7=0x7f08004d;
        public static final int code_num_8=0x7f08004e;
        public static final int code_num_9=0x7f08004f;
        public static final int curl=0x7f08000e;
        public static final int deliver_date=0x7f080055;
        public static final int dialog_button_cancel=0x7f08006e;
        public static final int dialog_button_group=0x7f080069;
        public static final int dialog_button_ok=0x7f08006f;
        public static final int dialog_content_view=0x7f080068;
        public static final int dialog_divider=0x7f080066;
        public static final int dialog_message=0x7f080067;
        public static final int dialog_must_update=0x7f08006d;
        public static final int dialog_split_v=0x7f08006b;
        public static final int dialog_title=0x7f080065;
        public static final int discount_code=0x7f080043;
        public static final int discount_code_Fail_img=0x7f080052;
        public static final int discount_code_Success_img=0x7f080051;
        public static final int discount_code_area=0x7f080042;
        public static final int discount_code_displaylayout=0x7f080045;
        public static final int discount_code_edittext=0x7f080044;
        public static final int discount_code_progressbar=0x7f080050;
        public static final int discount_num=0x7f080053;
        public static final int dots=0x7f080024;
        public static final int dragGridView=0x7f08001a;
        public static final int editText1=0x7f08009e;
        public static final int edit_caption_button=0x7f080010;
        public static final int edit_caption_button_sub=0x7f080011;
        public static final int etAddress=0x7f080035;
        public static final int etEmail=0x7f080038;
        public static final int etMobile=0x7f080032;
        public static final int etPostCode=0x7f080036;
        public static final int etProvince=0x7f080034;
        public static final int etRecipient=0x7f08002f;
        public static final int galleryHorizontalView=0x7f080019;
        public static final int gallery_select_title=0x7f080014;
        public static final int galleryselect_grid=0x7f080015;
        public static final int goToCreateButton=0x7f08001e;
        public static final int goToCreateCalendar=0x7f08001f;
        public static final int group_count=0x7f080093;
        public static final int group_image=0x7f080092;
        public static final int group_title=0x7f080094;
        public static final int home_page_square=0x7f080077;
        public static final int home_viewpager=0x7f080023;
        public static final int horizontal=0x7f080001;
        public static final int imageView1=0x7f08007f;
        public static final int image_in_guide_page=0x7f0800a0;
        public static final int is_discount_checkbox=0x7f080041;
        public static final int item_image=0x7f080074;
        public static final int ivHome=0x7f08001b;
        public static final int ivProduct=0x7f080028;
        public static final int ivShareImage=0x7f080099;
        public static final int layout_bottom=0x7f080026;
        public static final int layout_title=0x7f080025;
        public static final int left_button=0x7f08006a;
        public static final int llShare=0x7f080097;
        public static final int mainView=0x7f08005d;
        public static final int nextstep=0x7f0800a3;
        public static final int order_number=0x7f080080;
        public static final int page_text=0x7f08007c;
        public static final int pager_in_home_view_page=0x7f08007a;
        public static final int photoframelayout=0x7f08008c;
        public static final int press=0x7f080079;
        public static final int productGridView=0x7f080022;
        public static final int progressBar=0x7f080072;
        public static final int progressText=0x7f080073;
        public static final int provice=0x7f080061;
        public static final int queryOrderButton=0x7f080020;
        public static final int real_pay_num=0x7f080054;
        public static final int right_button=0x7f08006c;
        public static final int rlCurl=0x7f08000a;
        public static final int samrtText=0x7f080029;
        public static final int schedule=0x7f080084;
        public static final int selectedPhotoList=0x7f080016;
        public static final int selectedPhotoListNum=0x7f080018;
        public static final int selectedPhotoListTitle=0x7f080017;
        public static final int selected_child_number=0x7f080075;
        public static final int show_image_title=0x7f080058;
        public static final int spine_loop_bottom_layout=0x7f080013;
        public static final int spine_loop_top_layout=0x7f080012;
        public static final int sub=0x7f08005a;
        public static final int success_Prompt=0x7f080086;
        public static final int tableLayout1=0x7f08002c;
        public static final int tableRow1=0x7f08002d;
        public static final int tableRow2=0x7f080030;
        public static final int textView1=0x7f080037;
        public static final int title=0x7f080007;
        public static final int titlebar=0x7f080005;
        public static final int tvAddress=0x7f08002b;
        public static final int tvAmount=0x7f08003b;
        public static final int tvCity=0x7f080081;
        public static final int tvMobile=0x7f080031;
        public static final int tvOrderId=0x7f080089;
        public static final int tvOrderInfo=0x7f08003a;
        public static final int tvProvince=0x7f080033;
        public static final int tvQuantity=0x7f080027;
        public static final int tvRecipient=0x7f08002e;
        public static final int tvShippingfee=0x7f08003d;
        public static final int tvSum=0x7f08003f;
        public static final int tvSumLable=0x7f08003e;
        public static final int txtAmount=0x7f08002a;
        public static final int update_progress=0x7f080070;
        public static final int update_progress_text=0x7f080071;
        public static final int uploadProgressBar=0x7f080088;
        public static final int value=0x7f08005b;
        public static final int vertical=0x7f080000;
        public static final int view_pager=0x7f08007b;
        public static final int viewpager=0x7f080076;
        public static final int webView=0x7f08005e;
        public static final int zoom_image_view=0x7f0800a1;
    }

	public static final class layout {
        public static final int dialog_address_picker=0x7f03000d;
        
        //dialog
        // aapt resource value: 0x7f03000e
        public static final int dialog_alert=0x7f03000e;
        
        // aapt resource value: 0x7f03000f
        public static final int dialog_checkupdate=0x7f03000f;
        
        // aapt resource value: 0x7f030010
        public static final int dialog_download=0x7f030010;
        
        // aapt resource value: 0x7f030011
        public static final int dialog_general=0x7f030011;
        
        // aapt resource value: 0x7f030012
        public static final int dialog_progress=0x7f030012;
        
        // aapt resource value: 0x7f030013
        public static final int drag_item=0x7f030013;
        
        // aapt resource value: 0x7f030017
        public static final int image_details=0x7f030017;
        
        // aapt resource value: 0x7f030018
        public static final int order_details=0x7f030018;
        
        // aapt resource value: 0x7f030019
        public static final int order_unpay=0x7f030019;
        
        // aapt resource value: 0x7f03001a
        public static final int order_unsubmit_continue=0x7f03001a;
        
        // aapt resource value: 0x7f03001b
        public static final int order_unsubmit_pause=0x7f03001b;
        
        // aapt resource value: 0x7f030022
        public static final int share_activity=0x7f030022;
        // aapt resource value: 0x7f030023
        public static final int share_activity_vertical=0x7f030023;
        // aapt resource value: 0x7f030024
        public static final int show_order=0x7f030024;
        
        // aapt resource value: 0x7f030026
        public static final int submit_fail=0x7f030026;
        
        // aapt resource value: 0x7f030027
        public static final int submit_success=0x7f030027;
        
        // aapt resource value: 0x7f03001c
        public static final int pay_fail=0x7f03001c;
        
        // aapt resource value: 0x7f03001d
        public static final int pay_success=0x7f03001d;
        
        // aapt resource value: 0x7f030000
        public static final int activity_change_caption=0x7f030000;
        
        // aapt resource value: 0x7f030001
        public static final int activity_curl=0x7f030001;
        
        // aapt resource value: 0x7f030006
        public static final int activity_order=0x7f030006;
        
        // aapt resource value: 0x7f030007
        public static final int activity_pay=0x7f030007;
        
        // aapt resource value: 0x7f030029
        public static final int what_new_one=0x7f030029;
        
        // aapt resource value: 0x7f03002b
        public static final int what_new_two=0x7f03002b;
        
        // aapt resource value: 0x7f03002a
        public static final int what_new_three=0x7f03002a;
        
        // aapt resource value: 0x7f030004
        public static final int activity_home=0x7f030004;
        
        // aapt resource value: 0x7f03001e
        public static final int photo_child_item=0x7f03001e;
        
        // aapt resource value: 0x7f03001f
        public static final int photo_group_item=0x7f03001f;
    	
        // aapt resource value: 0x7f030009
        public static final int add_sub_text=0x7f030009;
        
        // aapt resource value: 0x7f030008
        public static final int activity_show_image=0x7f030008;
        
        // aapt resource value: 0x7f03000a
        public static final int address_text_view=0x7f03000a;
        
        // aapt resource value: 0x7f030002
        public static final int activity_curl_calendar=0x7f030002;
        
        // aapt resource value: 0x7f030003
        public static final int activity_galleryselect=0x7f030003;
        
        // aapt resource value: 0x7f030028
        public static final int what_new_four=0x7f030028;
        
     // aapt resource value: 0x7f030021
        public static final int query_order=0x7f030021;
        
        // aapt resource value: 0x7f030015
        public static final int home_page_item=0x7f030015;
        
        // aapt resource value: 0x7f030016
        public static final int home_view_pager=0x7f030016;
        
        // aapt resource value: 0x7f03002c
        public static final int zoom_image_layout=0x7f03002c;
        
        // aapt resource value: 0x7f030020
        public static final int product_guide=0x7f030020;
        
        // aapt resource value: 0x7f03000c
        public static final int alipay_title=0x7f03000c;
        
        // aapt resource value: 0x7f03000b
        public static final int alipay=0x7f03000b;
        
    	// aapt resource value: 0x7f030005
        public static final int activity_homepage=0x7f030005;
        public static final int splash=0x7f030025;
    	
        public static final int guide=0x7f030014;
    	
    }
	
	public static final class menu {
        // aapt resource value: 0x7f0b0000
        public static final int home=0x7f0b0000;
        
        // aapt resource value: 0x7f0b0001
        public static final int show_image_activity_menu=0x7f0b0001;
	}
    
    public static final class string {
        // aapt resource value: 0x7f06000e
        public static final int action_settings=0x7f06000e;
        
        // aapt resource value: 0x7f06000d
         public static final int app_name=0x7f06000d;
         public static final int share_title_photobook=0x7f060018;
         
         public static final int share_title_calendar=0x7f06001b;
         
         public static final int photobook_share_content_without_title=0x7f060019;
         
         public static final int calendar_share_content_without_title=0x7f06001a;
         
         public static final int share_content_with_title=0x7f06001c;
         
         public static final int appIntroduce1=0x7f06001d;
         
         public static final int appIntroduce2=0x7f06001e;
         
         public static final int calendarIntroduce1=0x7f06001f;
         
         public static final int calendarIntroduce2=0x7f060020; 
         
         public static final int T_NoSDCard=0x7f060021;
         
         public static final int T_Loading=0x7f060022;
         
         public static final int T_Loading_short=0x7f060023;

         public static final int T_uploading_short=0x7f060024;
         
         public static final int T_upload_image_error=0x7f060025;
         
         public static final int T_CreatingAlbum=0x7f060026;
         
         public static final int T_PhotoDeleted=0x7f060027;

         public static final int T_Select_text=0x7f060028;
         
         public static final int T_Photo_text=0x7f060029;
         
         public static final int T_Selected_text=0x7f06002a;
         
         public static final int T_Page_text=0x7f06002b;
         
         public static final int T_NoPhotoInSD=0x7f06002c;
                 
         public static final int T_Back_config=0x7f06002e;
         
         public static final int T_Config_back=0x7f06002d;
         
         public static final int T_Cancel=0x7f06002f;
         
         public static final int T_Ok=0x7f060030;

         public static final int T_Upload_now_config=0x7f060031;
         
         public static final int T_Retry=0x7f060033;
         
         public static final int T_CancelCoupon_Failed=0x7f060032;
         
         public static final int T_upload_now=0x7f060034;

         public static final int T_Have=0x7f060035;
         
         public static final int T_Not_Upload_success=0x7f060036;
         
         public static final int T_Next_say=0x7f060037;
         
         public static final int T_Dot=0x7f060038;
         
         public static final int T_Price_uint=0x7f060039;
         
         public static final int T_Please_select=0x7f06003a;
         
         public static final int T_Area_text=0x7f06003b;
         
         public static final int T_Order_fail_Net=0x7f06003c;
         
         public static final int T_Order_fail_TimeOut=0x7f06003d;
         
         public static final int T_Order_fail_Try_Later=0x7f06003e;
         
         public static final int T_Order_Success=0x7f06003f;
         
         public static final int T_Submitting_Order=0x7f060040;
         
         public static final int T_Wait=0x7f060041;
         
         public static final int T_Phone_Needed=0x7f060043;
         
         public static final int T_Phone_Format_Error=0x7f060044;
         
         public static final int T_Receiver_Needed=0x7f060042;
         
         public static final int T_Address_Needed=0x7f060045;
         
         public static final int T_Email_Needed=0x7f060046;
         
         public static final int T_Email_Format_Error=0x7f060047;
         
         public static final int T_PostCode_Format_Error=0x7f060048;
         
         public static final int T_Packing_File=0x7f060049;
         
         public static final int T_Net_Use_Remind=0x7f06004a;
         
         public static final int T_WIFI_NOT_CONNECT=0x7f06004b;
         
         public static final int T_Net_Use_Continue=0x7f06004c;
         
         public static final int T_DataFlow_Remind=0x7f06004d;
         
         public static final int T_Continue_Text=0x7f06004e;
         
         public static final int T_Cover_Page_Text=0x7f060064;
         
         public static final int T_Later_Upload=0x7f06004f;
         
         public static final int T_Query_Order_Fail_Net=0x7f060050;
         
         public static final int T_Query_Order_Fail_Timeout=0x7f060051;
         
         public static final int T_Order_Not_Pay=0x7f060058;
         
         public static final int T_Give_up_Config=0x7f060059;
        
         public static final int T_Sending_Order=0x7f060052;
         
         public static final int T_Send_Success=0x7f060053;
         
         public static final int T_Send_Email_Error=0x7f060054;
         
         public static final int T_Pay_Fail_Net=0x7f060055;
         
         public static final int T_Pay_Fail=0x7f060056;
         
         public static final int T_Give_Up_Pay=0x7f060057;
         
         public static final int T_Share_Fail=0x7f06005b;
         
         public static final int T_Share_Success=0x7f06005a;
         
         public static final int T_QQ_Not_Installed=0x7f06005c;
         
         public static final int T_QQ_Not_support=0x7f06005d;
         
         public static final int T_Remind_Text=0x7f06005e;
         
         public static final int T_Photo_Full=0x7f06005f;
         
         public static final int T_Warning_Text=0x7f060060;
         
         public static final int T_Photo_Size_Small=0x7f060061;
         
         public static final int T_Select_Still=0x7f060062;
         
         public static final int T_Try_Again_Net_Fail=0x7f060063;
         
         public static final int T_NoSD_NoThumbnail=0x7f060065;
         
         public static final int T_NoNet_NoPrice=0x7f060066;
         
         public static final int T_NoNet_NoPreferential=0x7f060067;
         
         public static final int T_NoNet_NoPreferentialForPay=0x7f060069;
         
         public static final int T_NoNet=0x7f060068;
         
         public static final int T_CancelCoupon=0x7f06006a;
         
         public static final int T_Uncaught_message=0x7f06006b;
         
         public static final int T_Upload_Success=0x7f06006c;
         
         public static final int T_Upload_Success_With_OrderID=0x7f06006d;
                 
         public static final int T_Kindly_Reminder=0x7f06006e;
                 
         public static final int T_Need_Title=0x7f06006f;
                 
         public static final int T_Try_Again=0x7f060070;
                 
         public static final int T_Net_Remind=0x7f060071;
         
         public static final int T_Net_Not_Support=0x7f060072;
         
         public static final int X_Make_Order=0x7f060079;
         
         public static final int X_Number_Text=0x7f06007a;
         
         public static final int X_Save=0x7f060077;
         
         public static final int X_Select_Album=0x7f060078;
         
         public static final int X_Send_Address=0x7f06007b;
         
         public static final int X_Receiver_Text=0x7f06007c;
         
         public static final int X_Input_Needed=0x7f06007d;
                 
         public static final int X_Phone_Number_Text=0x7f06007e;
         
         public static final int X_Address_Text=0x7f06007f;
         
         public static final int X_PostCode_Text=0x7f060080;
         
         public static final int X_Input_Not_Needed=0x7f060081;
         
         public static final int X_Search_Order_Email=0x7f060082;
         
         public static final int X_Email_Text=0x7f060083;
         
         public static final int X_Email_Example=0x7f060084;
         
         public static final int X_Submit_Order=0x7f060085;
         
         public static final int X_Pay=0x7f060086;
         
         public static final int X_Order_Info=0x7f060087;
         
         public static final int X_Express_Fee=0x7f060088;
         
         public static final int X_Total_Fee=0x7f060089;
         
         public static final int X_Alipay_Pay=0x7f06008a;
         
         public static final int X_Finish_Pay=0x7f06008b;
         
         public static final int X_Select_Photo=0x7f06008c;
         
         public static final int X_Selected_Photo=0x7f06008d;
         
         public static final int X_Select_Area=0x7f06008e;
         
         public static final int X_Order_Detail=0x7f06008f;
         
         public static final int X_Order_Create_Time=0x7f060091;
         
         public static final int X_Order_Send_Time=0x7f060090;
         
         public static final int X_City=0x7f060093;
         
         public static final int X_Province=0x7f060092;
         
         public static final int X_Area=0x7f060094;
         
         public static final int X_Buy_Again=0x7f060095;
         
         public static final int X_Go_Pay=0x7f060096;
         
         public static final int X_Upload_Again=0x7f060097;
         
         public static final int X_Pause=0x7f060098;
         
         public static final int X_Order_Number=0x7f060099;
         
         public static final int X_Pay_Again=0x7f06009a;
         
         public static final int X_Pay_Success=0x7f06009b;
         
         public static final int X_Submiting_Order=0x7f06009c;
         
         public static final int X_Create_Again=0x7f06009d;
         
         public static final int X_Search_Order=0x7f06009e;
         
         public static final int X_Complete_Order=0x7f06009f;
         
         public static final int X_Enter_Search_Email=0x7f0600a0;
         
         public static final int X_Project_Not_Submit_Complete=0x7f0600a1;
         
         public static final int X_Trade_Complete=0x7f0600a2;
         
         public static final int X_Project_Submit_Complete=0x7f0600a3;
         
         public static final int X_Share_To_Qzone=0x7f0600a4;
         
         public static final int X_Share_To_Weibo=0x7f0600a5;
         
         public static final int X_Share_To_Weixin=0x7f0600a6;
         
         public static final int X_Share_To_Moment=0x7f0600a7;
         
         public static final int X_Edit_Album_Title=0x7f0600a8;
         
         public static final int X_Edit_Album_Subtitle=0x7f0600a9;
         
         public static final int X_Use_Discount_Num=0x7f0600aa;
         
         
         public static final int confirm_title=0x7f060000;
        
         public static final int ensure=0x7f060001;
         
         public static final int cancel=0x7f060002;
        
         public static final int content_description_icon=0x7f060003;
         
         public static final int refresh=0x7f060004;
        
         public static final int processing=0x7f060005;
        
         public static final int download=0x7f060006;
         
         public static final int download_fail=0x7f060007;
         
         public static final int cancel_install_msp=0x7f060008;
        
         public static final int redo=0x7f06000a;
       
         public static final int install_msp=0x7f06000b;
        
         public static final int install_alipay=0x7f06000c;
         
         public static final int cancel_install_alipay=0x7f060009;

         public static final int createAblum=0x7f060011;
         
         public static final int createCalendar=0x7f060012;
        
         public static final int goToCreateButton=0x7f06000f;
         
         public static final int goToCreateCalendarButton=0x7f060010;
        
         public static final int queryOrderButton=0x7f060013;
        
         public static final int goToNext=0x7f060014;
                 
         public static final int button_delete=0x7f060015;
         
         public static final int button_keep=0x7f060016;
         
         public static final int share=0x7f060017;
         public static final int Paying=0x7f060076;
         public static final int RealNeedToPay=0x7f060074;
         
         public static final int CouponInvalid=0x7f060075;

         public static final int TimeFormat=0x7f060073;
         
    }
    
	public static final class style {

		 // aapt resource value: 0x7f070003
		public static final int my_actionbar_style = 0x7f070003;
		
		    /** Application theme. */
		
		// aapt resource value: 0x7f070000
        public static final int AppBaseTheme=0x7f070000;
    
    // aapt resource value: 0x7f070001
         public static final int AppTheme=0x7f070001;
    
        // aapt resource value: 0x7f070002
	    public static final int AlertDialog=0x7f070002;
        // aapt resource value: 0x7f070004
	   public static final int AddressPickerDialog=0x7f070004;
	   
	   // aapt resource value: 0x7f070005
	   public static final int JHDialog=0x7f070005;
	   
	   // aapt resource value: 0x7f070006
	   public static final int JHProgressDialog=0x7f070006;
	   
	   // aapt resource value: 0x7f070007
       public static final int checkbox_theme=0x7f070007;

		 
		
	}
	
	public static final class styleable {
		   // aapt resource value: { 0x7f010000,0x7f010001 }
	    public static final int[] FlipViewController={
	    	0x7f010000,0x7f010001
	    };
	    // aapt resource value: 0
	    public static final int FlipViewController_orientation=0;
	    // aapt resource value: 1
	    public static final int FlipViewController_animationBitmapFormat=1;
	    
	    // aapt resource value: { 0x7f010002  }
	    public static final int[] BorderTextView={
	    	 0x7f010002
	    };
	    // aapt resource value: 0
	    public static final int BorderTextView_closure=0;
	    
	}
}
