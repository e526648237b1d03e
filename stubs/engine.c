/* The engine libraries libbream.so and libopera.so, stood in for: empty, the Robolectric shadows in stubs/ answer every native. */
