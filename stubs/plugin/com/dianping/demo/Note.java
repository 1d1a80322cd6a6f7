/* Stand-in plugin: the bean parameter of NoteService.append. */
package com.dianping.demo;

public class Note {
    public String file;
    public String text;
}
