/*
 * Gathers the free build's settings as static constants: banner texts, feature and menu switches,
 * paid-edition targets, menu labels, welcome messages and the packages accepting this packet.
 * Nothing here changes at run time, so an edit takes effect only after a rebuild.
 */
package com.utility.recall;

public class ZTSConstants {

    /**
     * Marks this build as the free edition, matching the free banner texts below.
     */
    public static final boolean IS_FREE = true;

    // Version specific texts to detect proper market packs (full/free)
    public static final String TEXT_APP_NAME = "AutoRecall";
    public static final String TEXT_VER_FREE = "";
    public static final String TEXT_BEF_FREE = "The unlimited full version available on the market!";
    /**
     * Holds HTML tags for bold text and line breaks rather than plain text.
     */
    public static final String TEXT_VER_FULL = "<p> <b>Please uninstall the free version if you have it installed.</b><br /><br />";
    public static final String TEXT_BEF_FULL = "This is a Full version, enjoy!";

    // ADS
    public static final int BANNER_HIDE_MINUTES = 10;
    public static final boolean IS_FULL_AVAILABLE = true;


    // Options
    public static final boolean PACKET_DEBUG_MODE = true;
    /**
     * Every PACKET_ option and main-menu flag in this class is true in this build.
     */
    public static final boolean PACKET_EMAIL_DEV = true;
    public static final boolean PACKET_CHEAT_ON = true;
    public static final boolean PACKET_ONLY_CHEAT_INPUT_ON = true;
    public static final boolean PACKET_HELP = true;
    public static final boolean PACKET_TICKET_SEARCH = true;

    // Main menu items
    public static final boolean PACKET_MAIN_MENU_FULL_APP = true;
    public static final boolean PACKET_MAIN_MENU_OTHER_APP = true;
    public static final boolean PACKET_MAIN_MENU_THIS_APP = true;
    public static final boolean PACKET_MAIN_MENU_EMAIL_DEV = true;
    public static final boolean PACKET_MAIN_MENU_WEB_PAGE = true;
    public static final boolean PACKET_MAIN_MENU_HELP = true;
    public static final boolean PACKET_MAIN_MENU_VERSION_INFO = true;


    // Payed app options
    public static final int DEFAULT_SELECTED_PAYED_APP_OPTION = 2;
    /**
     * Each entry pairs a store type with its target: a package name for the store entry and a link
     * for each of the others. The store package, com.utility.recall_p, is this app's package plus
     * TEXT_MARKET_PAYED_POSTFIX.
     */
    public static final ZTSPacket.PayedAppDef[] arrPayedAppDefs = {new ZTSPacket.PayedAppDef(ZTSPacket.EnumPayedAppDefType.Market, "com.utility.recall_p"),
            new ZTSPacket.PayedAppDef(ZTSPacket.EnumPayedAppDefType.MobileFirst, "http://www.recall-app.example/auto_recall_full.htm"),
            new ZTSPacket.PayedAppDef(ZTSPacket.EnumPayedAppDefType.Handster, "http://android.handster.com/autorecall_auto_dial_full.html"),
            new ZTSPacket.PayedAppDef(ZTSPacket.EnumPayedAppDefType.Multi, "market://search?q=pub:SamplePublisher"),};

    // Menu options
    public static final ZTSPacket.EnumMenuInfoCenterType DEFAULT_MENU_INFO_CENTER_TYPE = ZTSPacket.EnumMenuInfoCenterType.Compact;
    public static final String TEXT_MENU_LABEL_INFO_CENTER = "Information center";
    public static final String TEXT_MENU_LABEL_OTH = "Check our other apps";
    public static final String TEXT_MENU_LABEL_EMAIL_DEV = "Mail to developer";
    public static final String TEXT_MENU_LABEL_WEB_PAGE = "Go to app webpage";
    public static final String TEXT_MENU_LABEL_MOBILEFIRST = "Get full with mobilefirst";
    public static final String TEXT_MENU_LABEL_PAID = "Get paid version";
    public static final String TEXT_MENU_LABEL_HELP = "Help";
    public static final String TEXT_MENU_LABEL_VERSION = "View version log";
    public static final String TEXT_MENU_LABEL_RATE = "Rate this app!";

    // Repeatedly seen texts
    public static final String TEXT_MARKET_PAYED_FIX_APP_PACK = "com.utility.recall_p";

    public static final String TEXT_MARKET_PAYED_POSTFIX = "_p";

    /**
     * Same search link as the last paid-edition entry, and messages 2 to 4 below reuse it.
     */
    public static final String TEXT_MARKET_OWN = "market://search?q=pub:SamplePublisher";

    // Web page
    public static final String URL_WEBPAGE = "http://www.recall-app.example/";

    // Cheat codes
    public static final String CHEAT_LEVEL1 = "torino";
    public static final String CHEAT_LEVEL2 = "egg";
    public static final String CHEAT_LEVEL3 = "coat";
    public static final String CHEAT_LEVEL10 = "911";

    // Messages
    public static final ZTSPacket.BufferedMessage[] arrBufferedMessages = new ZTSPacket.BufferedMessage[]{

            new ZTSPacket.BufferedMessage(1, 	R.string.Welcome_Tip_of_the_day,
                                              R.string.Welcome_Check_tickets),
            new ZTSPacket.BufferedMessage(2, 	R.string.Welcome_Tip_of_the_day,
                                              R.string.Welcome_Check_auto_contact,
                                              TEXT_MARKET_OWN),
            new ZTSPacket.BufferedMessage(3, 	R.string.Welcome_Tip_of_the_day,
                                              R.string.Welcome_Check_auto_app_org,
                                              TEXT_MARKET_OWN),
            new ZTSPacket.BufferedMessage(4, 	R.string.Welcome_Tip_of_the_day,
                                              R.string.Welcome_Donate,
                                              TEXT_MARKET_OWN,
                                              ZTSPacket.BufferedMessage.EFreeFull.Free),
    };

    // Other applications accepting this packet
    final public static String[] arrAcceptingPacks = new String[]{
            "com.utility.recall"
    };

    /**
     * Holds one display name, just as arrAcceptingPacks holds one package.
     */
    final public static String[] arrAcceptingPacksNames = new String[]{
            "AutoRecall Free",
    };

}
