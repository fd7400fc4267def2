/*
 * Parses a package.json file as UTF-8 into a JavascriptScannerResult with Gson and serializes that
 * object back to JSON. Fields the class does not map are dropped, and I/O errors are rethrown
 * unchecked.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptPackageJsonProcessor {

    private final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);
    public JavascriptPackageJsonProcessor() {

    }

    public String process(TFile file) {
        log.debug("Processing package.json file: {}", file.getAbsolutePath());

        try(Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            // Parse the JSON file into a JavascriptScannerResult object
            JavascriptScannerResult scannerResult = gson.fromJson(reader, JavascriptScannerResult.class);
            // For an empty file Gson yields a null result, and toJson then returns the text
            // "null".
            return gson.toJson(scannerResult);

        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
}
