package com.iflytek.vaf.mobie;

/**
 * A recognition result as RemoteVAF keeps it. RemoteVAF only declares a field of this type and
 * calls nothing on it, so it has no members.
 */
public class RecResult {
}
