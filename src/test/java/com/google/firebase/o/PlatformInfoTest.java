/*
 * Tests check DefaultUserAgentPublisher, which joins library names and versions into a user-agent
 * string. The string includes libraries passed in directly, those registered globally, and those
 * supplied as a container set. Anonymous subclasses stand in for LibraryVersion and
 * GlobalLibraryVersionRegistrar, whose getters are package-private. A final test checks the Kotlin
 * version detector against the running Kotlin library.
 */
package com.google.firebase.o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {
    private static LibraryVersion library(String name, String version) {
        // Overrides the package-private getters; the test shares the package to reach them.
        return new LibraryVersion() {
            @Override
            String getLibraryName() {
                return name;
            }

            @Override
            String getVersion() {
                return version;
            }
        };
    }

    private static Set<LibraryVersion> libraries(LibraryVersion... libraries) {
        // LinkedHashSet keeps insertion order, so the joined string's order is predictable.
        return new LinkedHashSet<>(Arrays.asList(libraries));
    }

    @Test
    public void userAgentJoinsEachLibraryAsNameSlashVersion() {
        Set<LibraryVersion> libraries = libraries(library("fire-core", "19.5.0"), library("kotlin", "1.9.24"));
        // Entries are "name/version" separated by single spaces. The global registrar contributes
        // nothing here, as the expected string shows.
        assertEquals("fire-core/19.5.0 kotlin/1.9.24",
                new DefaultUserAgentPublisher(libraries, GlobalLibraryVersionRegistrar.getInstance()).getUserAgent());

        GlobalLibraryVersionRegistrar registrar = new GlobalLibraryVersionRegistrar() {
            @Override
            Set<LibraryVersion> getRegisteredVersions() {
                return libraries(library("fire-x", "1"), library("fire-y", "2"));
            }
        };
        // Registered versions are appended after the given ones: fire-x/1 and fire-y/2 follow
        // kotlin.
        assertEquals("fire-core/19.5.0 kotlin/1.9.24 fire-x/1 fire-y/2", new DefaultUserAgentPublisher(libraries, registrar).getUserAgent());
    }

    @Test
    public void componentMakesTheUserAgentFromTheLibrariesInTheContainer() {
        // Component.intoSet adds one LibraryVersion to the container's set, which the publisher
        // component collects.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.intoSet(library("fire-core", "19.5.0"), LibraryVersion.class))
                .addComponent(DefaultUserAgentPublisher.component()).build();
        assertEquals("fire-core/19.5.0", runtime.get(UserAgentPublisher.class).getUserAgent());
    }

    @Test
    public void kotlinVersionIsAVersionString() {
        String version = KotlinDetector.detectVersion();
        assertEquals(kotlin.KotlinVersion.CURRENT.toString(), version);
        // The detected version must be three dot-separated numbers, as KotlinVersion.toString
        // gives.
        assertTrue(version, version.matches("\\d+\\.\\d+\\.\\d+"));
    }
}
