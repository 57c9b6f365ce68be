/*
 * Holds the server address and the request paths the app appends to it, along with the names of
 * the tables kept on the device. The host comes from the sns.server system property and falls back
 * to a fixed default address. Server and XmppHost are both derived from that single value when the
 * class loads, so changing the property later has no effect on them. The remaining constants are
 * plain strings that are read by callers.
 */
package com.zentetor.sns.helper;

public class Url {

    // The server's address (host or host:port), set with -Dsns.server
    public static final String Host = System.getProperty("sns.server", "203.0.113.10");
    public static final String Server = "http://" + Host + "/sns/";
    /**
     * Keeps only the text before the first colon, so "myhost:8080" gives "myhost". A Host without
     * a colon is returned whole.
     */
    public static final String XmppHost = Host.split(":")[0];

    /**
     * Endpoint names are relative: Server + getUser gives the base URL followed by "getUser.php".
     */
    public static final String getUser = "getUser.php";

    // This is to register the User to the GCM Client
    public static final String GCMUserReg = "gcmRegister.php";

    // This is to unregister the User from the GCM server
    public static final String GCMUserUnreg = "gcmUnregister.php";

    // This is to register the User with the server
    public static final String UserReg = "userRegister.php";

    public static final String searchUser = "SearchUser.php"; // Search
    // user

    // News feed and profile
    public static final String NewsFeed = "newsfeed.php";
    public static final String Profile = "profile.php";
    public static final String NotificationFeed = "notificationList.php";

    // Friends

    public static final String GetContact = "getContact.php";
    public static final String AddContact = "addContact.php";
    public static final String SearchContact = "SearchContact.php";
    public static final String RemoveContact = "RemoveContact.php";
    public static final String Notification = "notification.php";

    public static final String SyncContact = "syncContact.php";
    public static final String GetRequest = "getRequest.php";
    public static final String SendRequest = "sentRequest.php";
    public static final String GetOnlineContact = "getOnlineContact.php";
    public static final String Share = "share.php";
    public static final String SuggestContact = "Suggest.php"; // Suggest
    // contact
    public static final String Sms = "sms.php"; // sending sms

    // Messages
    public static final String setSync = "setSync.php";
    public static final String Sync = "getSync.php";
    public static final String GetInbox = "getInbox.php";
    public static final String SendInbox = "setInbox.php";
    public static final String GetChat = "getChat.php";
    public static final String SendChat = "setChat.php";
    public static final String SendLocation = "setLocation.php";
    public static final String chatNotification = "chatNotification.php";

    // The Story
    public static final String Story = "Story.php";
    public static final String GetUserStory = "getUserStory.php";
    public static final String GetMyStory = "getMyStory.php";
    public static final String RemoveStory = "deleteStory.php";
    public static final String GetStory = "getStory.php";
    public static final String StoryComment = "StoryComment.php";
    public static final String RemoveComment = "deleteStoryComment.php";

    // Mobile Device Tables
    public static final String[] Tables = new String[]{"Table_Friends",
            "Table_Friends_Request", "Table_Inbox", "Table_Outbox",
            "Table_Chat_History"};
    /**
     * Same literals as the first two entries of Tables, also exposed as separate constants.
     */
    public static final String Friends = "Table_Friends";
    public static final String Request = "Table_Friends_Request";

    public static final String Inbox = "Table_Inbox";
    public static final String Outbox = "Table_Outbox";
    public static final String ChatHisLast = "Table_Chat_History_Last";
    public static final String ChatHis = "Table_Chat_History";
    public static final String Setting = "Table_Setting";
    public static final String Image = "Table_Image";

}
