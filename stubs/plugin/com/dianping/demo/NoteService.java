/*
 * Stand-in plugin: a small service of the kind the wrapper loads from a plugin jar,
 * for the tests and the README's run. It is not one of the real plugins.
 */
package com.dianping.demo;

import java.io.IOException;

public interface NoteService {

    /** Appends the note's text and a line break to the file it names; returns the file's new length. */
    long append(Note note) throws IOException;

    /** Takes no parameter: answers with the time it was called. */
    String ping();
}
