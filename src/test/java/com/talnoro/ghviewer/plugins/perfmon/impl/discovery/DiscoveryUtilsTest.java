/*
 * Builds five counter elements: a known path, a processor pattern, and three paths whose counter,
 * object or instance the machine lacks. One validate call for localhost must mark the first two
 * Valid and the other three Invalid. The call marks the elements in place.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import static org.junit.Assert.assertEquals;

import com.talnoro.tags.DefaultTagDataStore;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Validation of counter paths against the PerfmonInterface stand-in (stubs/native, found through
 * java.library.path).
 */
public class DiscoveryUtilsTest
{
    @Test
    public void validateMarksPathsTheMachineKnows()
    {
        CounterElement known = new CounterElement("\\Memory\\Available Bytes");
        // Starts explicitly NotValidated with a pattern path; it becomes Valid only if some
        // Processor instance matches _T.*.
        CounterElement cpu = new CounterElement(CounterElement.ValidState.NotValidated, true, "\\Processor(_T.*)\\% Processor Time", true);
        CounterElement noCounter = new CounterElement("\\Memory\\Free Lunch");
        CounterElement noObject = new CounterElement("\\Disk\\% Busy");
        CounterElement noInstance = new CounterElement("\\Processor(999)\\% Processor Time");
        // A LinkedHashSet keeps the elements in the order they were built.
        Set<CounterElement> all = new LinkedHashSet<CounterElement>();
        for (CounterElement e : new CounterElement[] {known, cpu, noCounter, noObject, noInstance})
        {
            all.add(e);
        }

        // Validation takes a null first argument and a fresh tag store.
        DiscoveryUtils.validate(null, new DefaultTagDataStore(), "localhost", all);

        assertEquals(CounterElement.ValidState.Valid, known.getValid());
        assertEquals(CounterElement.ValidState.Valid, cpu.getValid());
        assertEquals(CounterElement.ValidState.Invalid, noCounter.getValid());
        assertEquals(CounterElement.ValidState.Invalid, noObject.getValid());
        assertEquals(CounterElement.ValidState.Invalid, noInstance.getValid());
    }
}
