package com.google.firebase.o;

// A library's name and version, as a part of the user agent.
abstract class LibraryVersion {
    abstract String getLibraryName();

    abstract String getVersion();
}
