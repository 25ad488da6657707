/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

public class DataChannel {}
