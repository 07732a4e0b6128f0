/* Stand-in for the native library x39wallet: filled in by the bindings' issue. */
