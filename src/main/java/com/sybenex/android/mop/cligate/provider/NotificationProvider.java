package com.sybenex.android.mop.cligate.provider;

import com.sybenex.android.mop.cligate.packet.Notification;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a pushed notification from the XML inside the push's root element.
 */
public interface NotificationProvider
{
    Notification parseNotification(XmlPullParser parser, String data) throws Exception;
}
