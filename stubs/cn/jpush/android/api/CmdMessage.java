/*
 * Stand-in for the JPush SDK's CmdMessage (not served by Maven Central): the type of the command
 * results the app's receiver accepts. The stand-in sends none.
 */
package cn.jpush.android.api;

public class CmdMessage {
}
