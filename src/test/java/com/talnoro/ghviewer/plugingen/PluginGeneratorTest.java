/*
 * Checks PluginGenerator end to end on a temporary input folder that holds tags.def, templates.def
 * and one template. The generator reads one answer per tag from standard input. It writes the
 * template under a project folder, with every %%TAG%% replaced in the text and in the output name.
 * A second run into the same output folder must throw and leave the written file alone. Standard
 * input is swapped for canned bytes, so tearDown restores it and removes the whole temporary tree.
 */
package com.talnoro.ghviewer.plugingen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * PluginGenerator on a template folder made for the run.
 */
public class PluginGeneratorTest
{
    private Path m_dir;
    /**
     * Captured when the test object is built, before any test replaces System.in, so tearDown can
     * always put the real stream back.
     */
    private final InputStream m_stdin = System.in;

    @After
    public void tearDown() throws Exception
    {
        // System.in is restored before the folder is deleted, so a failing delete cannot leave
        // later tests reading the canned answers.
        System.setIn(m_stdin);
        try (Stream<Path> files = Files.walk(m_dir))
        {
            // Reverse order sorts every child path before its parent, so each directory is already
            // empty when its own delete runs.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void writesTemplatesWithTagsReplacedAndRefusesAnExistingProject() throws Exception
    {
        m_dir = Files.createTempDirectory("plugingen");
        Path in = Files.createDirectory(m_dir.resolve("in"));
        Path out = m_dir.resolve("out");
        // Each line gives a tag, then its prompt label and description, separated by commas.
        Files.write(in.resolve("tags.def"), "%%CLASS%%,Class Name,Name of the factory class\n".getBytes(StandardCharsets.UTF_8));
        // Maps a template file to an output name that itself contains a tag, so the file name is
        // substituted too.
        Files.write(in.resolve("templates.def"), "Factory.tpl,%%CLASS%%.java\n".getBytes(StandardCharsets.UTF_8));
        Files.write(in.resolve("Factory.tpl"),
            "package %%PACKAGE_NAME%%;\n// plug-in %%PROJECT_NAME%%\npublic class %%CLASS%% {}\n".getBytes(StandardCharsets.UTF_8));

        // The tool asks for the tags in the order of its HashMap: a HashMap with the same keys put
        // in the same order gives that order.
        HashMap<String, String> answers = new HashMap<String, String>();
        answers.put("%%PACKAGE_NAME%%", "com.acme.demo");
        answers.put("%%PROJECT_NAME%%", "Demo");
        answers.put("%%CLASS%%", "DemoFactory");
        // values() of an equal HashMap iterates in the generator's order, giving one answer per
        // line; the final newline ends the last answer.
        byte[] stdin = (String.join("\n", answers.values()) + "\n").getBytes(StandardCharsets.UTF_8);

        System.setIn(new ByteArrayInputStream(stdin));
        new PluginGenerator().parseTemplates(new String[] {in.toString(), out.toString()});
        // The project answer "Demo" names the folder, the package answer becomes com/acme/demo
        // under src, and the CLASS answer names the file.
        Path file = out.resolve("Demo/src/com/acme/demo/DemoFactory.java");
        // Each template line is written back with the platform line separator, including after the
        // last line.
        String expected = String.join(System.lineSeparator(), "package com.acme.demo;", "// plug-in Demo", "public class DemoFactory {}", "");
        assertEquals(expected, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));

        // The file is overwritten so the final check can show that the refused run did not touch
        // it.
        Files.write(file, "edited".getBytes(StandardCharsets.UTF_8));
        // A fresh stream is needed because the first run consumed the previous one.
        System.setIn(new ByteArrayInputStream(stdin));
        try
        {
            new PluginGenerator().parseTemplates(new String[] {in.toString(), out.toString()});
            fail("an existing project folder was accepted");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Project already exists"));
        }
        assertEquals("edited", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
