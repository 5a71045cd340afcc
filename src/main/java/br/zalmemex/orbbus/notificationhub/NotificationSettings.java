package br.zalmemex.orbbus.notificationhub;

/**
 * Hub de notificações em que o aplicativo registra o template de push.
 */
public class NotificationSettings {
    public static String HubName = "orbbuspassageiro";
    /** Listen-only connection string (DefaultListenSharedAccessSignature): enough to register this device, not to send. */
    public static String HubListenAccess = "YOUR_HUB_LISTEN_CONNECTION_STRING";
}
