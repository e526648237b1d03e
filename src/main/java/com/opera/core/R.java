package com.opera.core;

public final class R
{
}
