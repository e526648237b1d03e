package com.opera.common;

public final class R {}
