// Stand-in for the calling SDK's video canvas; the plugin names it only as a callback's parameter.
package com.juphoon.cloud;

public class JCMediaDeviceVideoCanvas {
}
