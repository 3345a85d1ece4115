package com.lenovo.lps.reaper.sdk.storage.db11;

import com.lenovo.lps.reaper.sdk.storage.Db14Source;

/** A version 11 database file: its EVENT table has the columns that Db14Source reads by name. */
public final class Db11Source extends Db14Source {
}
