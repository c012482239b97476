// Stand-in for the calling SDK's login parameters; the plugin passes them with no settings.
package com.juphoon.cloud;

public class LoginParam {
}
