package com.dalnonia.search.model;

/** A document found by the scanner: dateModified is the date (ms), size the byte count. */
public class DocFile extends BaseFile {
}
