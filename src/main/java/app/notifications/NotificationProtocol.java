/*
 * Holds a notification envelope: the protocol version (default 1), the app name, the device id,
 * the payload and the notification id. The string fields default to empty rather than null.
 * appName and deviceId have setters but no getters, so toString is the only place they are read.
 */
package app.notifications;

public class NotificationProtocol {
    int protocolVersion = 1;
    String appName = "";
    String deviceId ="";
    String payload="";
    String notificationId="";

    public String getNotificationId() {
        return notificationId;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getPayload() {
        return payload;
    }

    public void  setAppName(String appName) {
        this.appName = appName;
    }

    public void  setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void  setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

   @Override
    public String toString() {

        // Fields appear in the order version, device id, app name, payload, notification id, and a
        // field set to null prints as "null". With the defaults the result is
        // "Notification_Protocol: 1 ,Device_ID:  ,App_NAME:  ,Payload:  ,Notification_ID: ".
        String notification_Protocol = "Notification_Protocol: "+ this.protocolVersion + " ,Device_ID: "+ this.deviceId +
                " ,App_NAME: "+ this.appName + " ,Payload: "+ this.payload + " ,Notification_ID: "+ this.notificationId;
        return notification_Protocol;
    }
}
