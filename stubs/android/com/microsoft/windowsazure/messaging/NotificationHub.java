/*
 * Stand-in for the Azure Notification Hubs Android client (not served by any registry reached
 * here): registering keeps the registration in memory instead of sending it to Azure.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

public class NotificationHub {
    private static NotificationHub lastRegistered;

    private final String hubPath;
    private String handle;
    private String templateName;
    private String template;
    private String[] tags;

    public NotificationHub(String hubPath, String connectionString, Context context) {
        this.hubPath = hubPath;
    }

    public void registerTemplate(String handle, String templateName, String template, String... tags) {
        synchronized (NotificationHub.class) {
            this.handle = handle;
            this.templateName = templateName;
            this.template = template;
            this.tags = tags;
            lastRegistered = this;
        }
    }

    /** The hub that registered last in this process, or null. */
    public static synchronized NotificationHub getLastRegistered() {
        return lastRegistered;
    }

    public String getHubPath() {
        return hubPath;
    }

    public String getHandle() {
        return handle;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplate() {
        return template;
    }

    public String[] getTags() {
        return tags;
    }
}
