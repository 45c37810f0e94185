// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public class DataChannel {}
