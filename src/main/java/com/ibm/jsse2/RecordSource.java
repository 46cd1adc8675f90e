package com.ibm.jsse2;

/** A source of records. */
interface RecordSource {
}
