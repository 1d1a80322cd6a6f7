/* Stand-in plugin: the implementation that META-INF/services names. */
package com.dianping.demo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class NoteServiceImpl implements NoteService {

    @Override
    public long append(Note note) throws IOException {
        Path file = Paths.get(note.file);
        Files.write(file, (note.text + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Files.size(file);
    }

    @Override
    public String ping() {
        return "pong at " + new Date();
    }
}
