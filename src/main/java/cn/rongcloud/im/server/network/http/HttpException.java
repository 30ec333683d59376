/*
 * A checked exception with no extra state, declared by OnDataListener.doInBackground.
 */
package cn.rongcloud.im.server.network.http;

public class HttpException extends Exception {
}
