package com.sybenex.android.mop.cligate.provider;

import com.sybenex.android.mop.cligate.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the reply IQ of a request from the XML inside the reply's root element.
 */
public interface IQProvider
{
    IQ parseIQ(XmlPullParser parser, String data) throws Exception;
}
