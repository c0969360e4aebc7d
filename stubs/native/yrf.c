/* Stand-in for the native library libyrf that the Application loads, which is not served: an empty library so System.loadLibrary("yrf") succeeds. */
