package br.zalmemex.orbbus.notificationhub;

/**
 * Hub de notificações em que o aplicativo registra o template de push.
 */
public class NotificationSettings {
    public static String HubName = "orbbuspassageiro";
    public static String HubFullAccess = "YOUR_HUB_CONNECTION_STRING";
}
