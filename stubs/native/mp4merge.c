/*
 * Stand-in for the maker's libmp4merge.so: LiveStreamingRemoteControl only loads it; none of its
 * natives is reached, so the library is empty.
 */
