/*
 * A stream proxy that adds nothing to StreamProxyBase's behaviour.
 */
package com.rendador.streaming;

public class RemoteFileStreamProxy extends StreamProxyBase {

}
