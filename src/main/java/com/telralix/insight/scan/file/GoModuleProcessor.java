/*
 * Turns a Go module file into a newline-separated list of dependencies. Its lines are read, parsed
 * into GoDependency values, and collapsed so equal entries appear once in first-seen order. Any
 * dependency whose name FileVisitor.includeResourceName rejects is removed before the rest are
 * joined. The visitor passed in also supplies the logger.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.GoDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class GoModuleProcessor
{
    private final FileVisitor fileVisitor;

    private final Logger log;

    private final ManifestFileReader manifestFileReader;

    public GoModuleProcessor( FileVisitor fileVisitor, ManifestFileReader manifestFileReader )
    {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
        this.manifestFileReader = manifestFileReader;
    }

    public String process( TFile file )
    {
        log.debug( "Processing Go manifest file: {}", file.getAbsolutePath() );

        List<String> lines = manifestFileReader.readLines( file );
        // Unparseable lines are logged at debug level and dropped.
        Collection<GoDependency> dependencies = filterDuplicatesAndRemoveChecksum( lines );
        filterSensitiveContent( dependencies );
        return toString( new ArrayList<>( dependencies ) );
    }

    private void filterSensitiveContent( Collection<GoDependency> dependencies )
    {
        Iterator<GoDependency> it = dependencies.iterator();

        while ( it.hasNext() )
        {
            GoDependency dependency = it.next();

            // The dependency name is checked like a file path against the hidden-resource and
            // proprietary selectors; removal goes through the iterator so the collection is not
            // changed behind the loop.
            if ( !fileVisitor.includeResourceName( dependency.getName() ) )
            {
                log.debug( "Not including go dependency '{}'.", dependency );
                it.remove();
            }
        }
    }

    /**
     * Joins with '\n' and no trailing newline; an empty list gives an empty string.
     */
    private String toString( List<GoDependency> dependencies )
    {
        StringBuilder result = new StringBuilder();

        for ( int lineNumber = 0; lineNumber < dependencies.size(); lineNumber++ )
        {
            GoDependency dependency = dependencies.get( lineNumber );
            result.append( dependency.toString() );

            if ( lineNumber < dependencies.size() - 1 )
            {
                result.append( '\n' );
            }
        }
        return result.toString();
    }

    private Collection<GoDependency> filterDuplicatesAndRemoveChecksum( List<String> lines )
    {
        // LinkedHashSet drops repeats by GoDependency equality while keeping the file's order.
        Set<GoDependency> filteredDependencies = new LinkedHashSet<>();

        for ( String line : lines )
        {
            // Parse the Go module line into a dependency without its checksum
            final GoDependency dep = GoDependency.fromGoModString( line );

            if ( dep != null )
            {
                filteredDependencies.add( dep );
            }
            else
            {
                log.debug( "Invalid go.sum entry: {}", line );
            }
        }
        return filteredDependencies;
    }
}
