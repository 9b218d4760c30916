/*
 * Stand-in for the maker's libpx_MP4Seeker_l.so: LiveStreamingRemoteControl and MediaCodecPlayer only
 * load it; none of its natives is reached, so the library is empty.
 */
