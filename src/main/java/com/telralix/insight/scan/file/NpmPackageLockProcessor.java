/*
 * Reads an npm lock file's text through NpmManifestFileReader, parses it into NpmDependencies,
 * removes entries whose packageId the FileVisitor filter rejects, and serializes what remains back
 * to JSON. When there are no dependencies, it returns an empty string instead of JSON.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;

public class NpmPackageLockProcessor {

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final Logger log;
    private final FileVisitor fileVisitor;
    private final NpmManifestFileReader npmManifestFileReader;
    private final NpmDependencies.NpmDependenciesDeserializer deserializer;
    private final NpmDependencies.NpmDependenciesSerializer serializer;

    public NpmPackageLockProcessor(FileVisitor fileVisitor, NpmManifestFileReader npmManifestFileReader) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
        this.npmManifestFileReader = npmManifestFileReader;
        this.deserializer = new NpmDependencies.NpmDependenciesDeserializer();
        this.serializer = new NpmDependencies.NpmDependenciesSerializer();
    }

    public String process(TFile npmPackageLockFile) {
        log.debug("Processing npm file: {}", npmPackageLockFile.getAbsolutePath());

        String npmSnapshot = npmManifestFileReader.read(npmPackageLockFile);
        NpmDependencies deps = deserializer.deserialize(JsonParser.parseString(npmSnapshot));

        if (deps.dependencies != null && !deps.dependencies.isEmpty()) {
            // Filtering mutates the deserialized set in place before it is serialized.
            filterSensitiveContent(deps.dependencies);
            JsonElement jsonElement = serializer.serialize(deps);
            return gson.toJson(jsonElement);
        }
        return "";
    }


    /*
     * Removes dependencies whose names are sensitive content, recursing into nested dependencies
     * */
    private void filterSensitiveContent(Set<NpmDependency> npmDependencies) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the set inside a for-each would raise.
        Iterator<NpmDependency> iterator = npmDependencies.iterator();
        while(iterator.hasNext())
        {
            NpmDependency npmDependency = iterator.next();
            if(!fileVisitor.includeResourceName(npmDependency.packageId)) {
                log.debug("Not including npm dependency '{}'", npmDependency.packageId);
                // Dropping a rejected package also drops its whole nested subtree, which is never
                // visited.
                iterator.remove();
                continue;
            }

            // Recursion walks only into the children of kept packages, so the filter applies at
            // every depth.
            if(!npmDependency.dependencies.isEmpty()){
                filterSensitiveContent(npmDependency.dependencies);
            }
        }
    }

}
