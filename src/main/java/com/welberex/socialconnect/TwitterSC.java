package com.welberex.socialconnect;

/**
 * Twitter connector. SocialConnectMng keeps a slot for it but never creates one.
 */
public class TwitterSC {
}
