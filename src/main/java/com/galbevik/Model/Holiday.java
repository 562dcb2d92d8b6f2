package com.galbevik.Model;

/**
 * A Hijri holiday. IslamicCalenderActivity only keeps a list of them, which it clears on each
 * month it loads; it reads no member.
 */
public class Holiday {
}
