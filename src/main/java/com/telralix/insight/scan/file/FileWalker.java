/*
 * Walks a file tree depth first and drives a FileVisitor. Each directory is offered to
 * enterDirectory, its children are walked with the visitor that call returns, and leaveDirectory
 * then runs on the visitor that entered it, even after a failure or when descent was refused.
 * Regular files go to visitFile. Paths handed to visitors are relative to the walk root and joined
 * with '/', with the root itself as the empty string; directories recognized as Docker images get
 * reordered children and a DockerImageVisitor.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileWalker
{

    private Logger log = LoggerFactory.getLogger( FileWalker.class );
    
    /**
     * Limits the self-reference warning to one per walker.
     */
    private boolean shownSelfReferenceWarning = false;

    private final AtomicInteger fileCount = new AtomicInteger();

    public void walk( File file, FileVisitor visitor )
        throws IOException
    {
        // A null visitor or a missing root makes the walk do nothing.
        if ( visitor == null )
        {
            return;
        }
        if ( file.exists() )
        {
            doWalk( file, visitor, "" );
        }
    }

    private void doWalk( File file, FileVisitor visitor, String path )
        throws IOException
    {
        // Counts every file and directory reached, including those whose children are skipped.
        fileCount.incrementAndGet();

        if ( file.isDirectory() )
        {
            FileVisitor childVisitor = visitor.enterDirectory( file, path );
            try
            {
                if ( childVisitor != null )
                {
                    List<File> children = getChildren( file );

                    if ( !children.isEmpty() )
                    {
                        // For path "a" and child "b" the child path becomes "a/b"; children of the
                        // root get bare names.
                        String basepath = path.length() > 0 ? path + '/' : "";

                        if ( DockerUtils.isDockerImage( children ) )
                        {
                            children = DockerUtils.sortChildren( children );
                            childVisitor = new DockerImageVisitor( childVisitor );
                        }

                        for ( File child : children )
                        {
                            doWalk( child, childVisitor, basepath + child.getName() );
                        }
                    }
                }
            }
            finally
            {
                // Called on the entering visitor, not childVisitor, because only it holds the
                // directory's writer entry.
                visitor.leaveDirectory( file, path );
            }
        }
        else
        {
            visitor.visitFile( file, path );
        }
    }

    private List<File> getChildren( File file )
    {
        // A null listing and an empty one both yield an empty list.
        File[] childrenCandidates = file.listFiles();
        if ( childrenCandidates != null && childrenCandidates.length > 0 )
        {
            List<File> children = new ArrayList<>();

            for ( File candidate : childrenCandidates )
            {
                // Drops a child whose absolute path equals the directory's own, which would
                // otherwise be walked without end.
                if ( !candidate.getAbsolutePath().equals( file.getAbsolutePath() ) )
                {
                    children.add( candidate );
                }
                else if ( !shownSelfReferenceWarning )
                {
                    log.warn( 
                        "Located self-reference while scanning {}.  Typically caused by archives containing folders named C: or similar, some paths may be ignored.",
                        candidate.getAbsolutePath() );

                    shownSelfReferenceWarning = true;
                }
            }
            return children;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    int getFileCount()
    {
        return fileCount.get();
    }

}
