package com.torlarex.database;

public final class R { private R() { } }
