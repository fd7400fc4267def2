/*
 * Decides, for each file and directory a walk reaches, whether and how it is recorded as a scan
 * item. It fills in path or name hash, size, timestamp, checksums, Maven ids and manifest content
 * according to the scan configuration. enterDirectory returns null to skip a directory's children,
 * itself when nothing changed, or a child visitor carrying a new container, depth counters and
 * inclusion flag, so entries found inside an archive nest under that archive's item.
 * Configuration, statistics, digester, anonymizer and session are shared by every visitor derived
 * from the root one. Items go to the session's scan writer when one exists, otherwise into the
 * in-memory container, and leaveDirectory must be called on the same visitor that entered the
 * directory because only that instance remembers which writer items it opened.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.Selector;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanItemContainer;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

class FileVisitor
{

    /**
     * Marker attached only to the debug line logged for each selected archive, so that output can
     * be routed apart from the other debug lines.
     */
    private static final Marker PATHS = MarkerFactory.getDetachedMarker( "PATHS" );

    protected final Logger log;

    private final Digester digester;

    private final Anonymizer anonymizer;

    private final Config config;

    private final Stats stats;

    /**
     * Container that receives items when no scan writer is set; after a selected archive is
     * entered, child visitors get the archive's own item here so nested entries land inside it.
     */
    protected final ScanItemContainer items;

    /**
     * Whether the directory selector selected the directory holding what this visitor sees; when
     * false, visitFile treats every file as NOT_INCLUDED and records nothing.
     */
    private final boolean included;

    /**
     * -1 while outside any recorded archive, meaning item paths are the full prefixed path;
     * otherwise the number of leading characters cut off walk paths so item paths become relative
     * to the enclosing archive.
     */
    protected final int parentPath;

    /**
     * Count of on-disk directories and archive files entered on the way here, compared against
     * config.maxDepth.
     */
    private final int scanDepth;

    /**
     * Count of non-archive symlinked directories entered on the way here, compared against
     * config.maxSymlinkDepth.
     */
    private final int symlinkDepth;

    /**
     * Prepended to walk paths, joined with '/', to build the paths written to items and logs.
     */
    private final String prefix;

    /**
     * Artifact id attached to the top-level item of a dependency.
     */
    private final String id;

    /**
     * When true, logs use absolute file paths and top-level items are flagged as dependencies
     * carrying id.
     */
    private final boolean dependency;

    // directories opened on the scan writer, so they can be closed again when left
    private final Map<File, Boolean> directoryMap = new HashMap<>();

    private final ManifestContentProcessor manifestContentProcessor;

    private final ScanSession scanSession;

    public FileVisitor( ScanSession scanSession, ScanItemContainer items, String prefix, String id, Stats stats,
                        Digester digester, Anonymizer anonymizer, Logger log )
    {
        this( scanSession, items, prefix, id, false, stats, digester, anonymizer, log );
    }

    public FileVisitor( ScanSession scanSession, ScanItemContainer items, String prefix, String id, boolean dependency,
                        Stats stats, Digester digester, Anonymizer anonymizer, Logger log )
    {
        // Builds a new Config from the scan's configuration for every root visitor created through
        // this constructor.
        this( scanSession, items, new Config( scanSession.getScan().getConfiguration() ), prefix, id, dependency, stats,
              digester, anonymizer, log );
    }

    private FileVisitor( ScanSession scanSession, ScanItemContainer items, Config config, String prefix, String id,
                         boolean dependency, Stats stats, Digester digester, Anonymizer anonymizer, Logger log )
    {

        // Root visitors start with parentPath -1 and both depths at 0; included comes from whether
        // the directory selector selects the empty root path.
        this( scanSession, items, -1, 0, 0,
              Selector.Selection.SELECTED.equals( config.dirSelector.isSelected( "" ) ),
              prefix, id, dependency, config, stats, digester, anonymizer, log, new ManifestContentProcessor( config ) );
    }

    /**
     * Copy constructor for subclasses wrapping another visitor; every field, including the shared
     * manifest processor, is taken from parent, but directoryMap starts empty.
     */
    protected FileVisitor( FileVisitor parent )
    {
        this( parent.scanSession, parent.items, parent.parentPath, parent.scanDepth, parent.symlinkDepth,
              parent.included, parent.prefix, parent.id, parent.dependency, parent.config, parent.stats,
              parent.digester, parent.anonymizer, parent.log, parent.manifestContentProcessor );
    }

    private FileVisitor( ScanSession scanSession, ScanItemContainer items, int parentPath, int scanDepth,
                         int symlinkDepth, boolean included, String prefix, String id, boolean dependency,
                         Config config, Stats stats, Digester digester, Anonymizer anonymizer, Logger log,
                         ManifestContentProcessor manifestContentProcessor )
    {
        this.scanSession = scanSession;
        this.items = items;
        this.parentPath = parentPath;
        this.scanDepth = scanDepth;
        this.symlinkDepth = symlinkDepth;
        this.included = included;
        this.prefix = prefix;
        this.id = id;
        this.dependency = dependency;

        this.config = config;
        this.stats = stats;
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = log;
        this.manifestContentProcessor = manifestContentProcessor;
    }

    ScanSession getScanSession()
    {
        return scanSession;
    }

    /**
     * Joins two path pieces with '/', dropping an empty or null side; for example ("base",
     * "lib/a.jar") gives "base/lib/a.jar" and ("", "lib") gives "lib".
     */
    private String concat( String p1, String p2 )
    {
        if ( p1 == null || p1.isEmpty() )
        {
            return p2;
        }
        else if ( p2 == null || p2.isEmpty() )
        {
            return p1;
        }
        else
        {
            return p1 + '/' + p2;
        }
    }

    private String getPrefixedPath( String path )
    {
        return concat( prefix, path );
    }

    /**
     * Dependencies are logged by absolute file path, everything else by the prefixed walk path.
     */
    private String getPathToLog( File file, String path )
    {
        return dependency ? file.getAbsolutePath() : getPrefixedPath( path );
    }

    /**
     * Passes the shared stats and the partly built item, which may be null, on to
     * ScanUtils.handleError.
     */
    private void handleError( File file, Exception e, ScanItem item, String path )
    {
        ScanUtils.handleError( stats, e, item, getPathToLog( file, path ), log );
    }

    /**
     * Records one regular file, or an archive-named file that could not be opened as an archive.
     * The finally block writes whatever item was built, so an item created before a
     * RuntimeException is still recorded after handleError, while returns taken before any item
     * exists record nothing.
     */
    protected void visitFile( File file, String path )
        throws IOException
    {
        ScanItem item = null;

        try
        {
            // A File that is not a TFile fails this cast and ends in handleError with no item.
            TFile tfile = (TFile) file;

            // Archives are walked as directories, so one arriving here is only warned about and
            // then handled as a plain file.
            if ( tfile.isArchive() )
            {
                // this should never happen
                log.warn( "Could not open {} as an archive. Will scan it as regular file.",
                        getPathToLog( file, path ) );
            }
            // Reached when the name matches an archive scheme yet the file arrives as a regular
            // file; unless the directory selector excludes the path, one read attempt decides
            // whether it is reported as inaccessible.
            if ( tfile.getArchiveDetector().getScheme( tfile.getName() ) != null )
            {
                // Check that the archive file can be opened at all
                boolean selected =
                        !Selector.Selection.EXCLUDED.equals( config.dirSelector.isSelected( path ) );
                if ( selected )
                {
                    try ( InputStream is = new TFileInputStream( file ) )
                    {
                        // do nothing, we are just accessing it
                    }
                    catch ( IOException e )
                    {
                        // An unreadable archive is counted and turned into a directory item, given
                        // a path only when archive names may be shown, before the exception is
                        // thrown; the finally block still writes that item.
                        stats.inaccessibleFiles.incrementAndGet();
                        item = new DirectoryScanItem();

                        if ( Selector.Selection.SELECTED.equals(
                                config.hiddenArchiveNamesPathSelector.isSelected( getPrefixedPath( path ) ) ) )
                        {
                            setScanItemPath( item, path );
                        }
                        throw new InaccessibleFileException( getPathToLog( file, path ), e );
                    }
                }
            }

            // Files in a directory that was not selected are always NOT_INCLUDED; otherwise the
            // file selector judges the walk path.
            final Selector.Selection selection = included ? config.fileSelector.isSelected( path ) : Selector.Selection.NOT_INCLUDED;

            if ( !Selector.Selection.SELECTED.equals( selection ) )
            {
                log.debug( "Not visiting {}, {}", getPathToLog( file, path ), selection );
                return;
            }

            // scan file
            log.debug( "Visiting {}", getPathToLog( file, path ) );

            // A file whose name must be hidden is only recorded when checksums are on; otherwise
            // it is dropped before being counted in stats.files.
            final boolean includeResourceName = includeResourceName( path );

            if ( !includeResourceName && !config.hashFiles )
            {
                return;
            }

            stats.files.incrementAndGet();

            if ( path.endsWith( ".class" ) )
            {
                stats.classFiles.incrementAndGet();
            }

            item = new ScanItem();

            // Static switch that forces a failure after the item exists, driving the error path in
            // which the item is still written.
            if ( throwTestErrors )
            {
                throw new RuntimeException( "InsightFileVisitor.visitFile error on " + path );
            }

            // scanDepth is still 0 only when no on-disk directory or archive file was entered
            // before this file, so only such a file of a dependency gets the flag and id.
            if ( dependency && scanDepth <= 0 )
            {
                // this is only set on top level and exploded artifact
                item.setDependency( true );
                item.setId( id );
            }

            // Visible names get the archive-relative or prefixed path; hidden ones get the
            // hidden-name selector's name as the reason and, if configured, an anonymizer hash of
            // the bare file name.
            if ( includeResourceName )
            {
                setScanItemPath( item, path );
            }
            else
            {
                item.setNoPathReason( config.hiddenResourceNamePathSelector.getName() );

                if ( config.nameHashes )
                {
                    setScanItemNameHash( item, tfile );
                }
            }

            if ( config.fileSizes )
            {
                setScanItemSize( item, tfile );
            }

            item.setLastModified( tfile.lastModified() );

            if ( config.hashFiles )
            {
                setScanItemHash( item, tfile, path );
            }

            // Hands over a visitor with parentPath -1, so the manifest processor's name checks run
            // on full prefixed paths rather than archive-relative ones.
            manifestContentProcessor.setScanItemContent( item, tfile, buildProcessorFileVisitor() );
        }
        catch ( RuntimeException e )
        {
            handleError( file, e, item, path );
        }
        finally
        {
            addScanItem( item );

        }
    }

    /**
     * A name is shown only when the hidden-resource selector selects its item path and the
     * proprietary selector selects its prefixed path; any other result hides it. GoModuleProcessor
     * also calls this with Go dependency names in place of file paths.
     */
    protected boolean includeResourceName( String path )
    {
        if ( Selector.Selection.SELECTED.equals(
                config.hiddenResourceNamePathSelector.isSelected( getPathForScanItem( path ) ) ) )
        {
            return Selector.Selection.SELECTED.equals(
                    config.proprietaryRegexSelector.isSelected( getPrefixedPath( path ) ) );
        }
        return false;
    }

    /**
     * Returns null when the walker must not descend, this when the current state still applies, or
     * a new visitor when the container, a depth or the inclusion flag changed. After a
     * RuntimeException is handled, the walk goes on into the directory with this visitor.
     */
    protected FileVisitor enterDirectory( File file, String path )
        throws IOException
    {
        DirectoryScanItem item = null;
        boolean included;

        try
        {
            // included keeps the directory selector's own verdict from before the root override
            // below, so an unselected root is still entered but its files are not recorded.
            Selector.Selection selection = config.dirSelector.isSelected( path );
            included = Selector.Selection.SELECTED.equals( selection );

            // The root directory is always entered
            if ( path.isEmpty() )
            {
                selection = Selector.Selection.SELECTED;
            }

            if ( Selector.Selection.EXCLUDED.equals( selection ) )
            {
                log.debug( "Not entering {}, {}", getPathToLog( file, path ), selection );
                return null;
            }

            TFile tfile = (TFile) file;

            if ( !tfile.isArchive() || Selector.Selection.SELECTED.equals( selection ) )
            {
                log.debug( "Scanning {}...", getPathToLog( file, path ) );
            }

            // Local copies start from this visitor's state; the steps below change them, and any
            // change leads to a new child visitor at the end.
            ScanItemContainer items = this.items;
            int parentPath = this.parentPath;
            int scanDepth = this.scanDepth;
            int symlinkDepth = this.symlinkDepth;

            if ( isSymlink( tfile, path ) )
            {
                log.debug( "Detected symlink {}", getPathToLog( file, path ) );

                if ( !tfile.isArchive() )
                {
                    // only non-archive symlinks count towards the symlink depth limit
                    symlinkDepth++;
                }
                // Every detected symlink, archive or not, is counted in stats.
                stats.symlinks.incrementAndGet();
            }

            // Create a True ZIP file handle which does not detect any archives
            TFile barefile = new TFile( tfile.getParentFile(), tfile.getName(), TArchiveDetector.NULL );

            // With archive detection off, isFile tells a real archive file apart from a plain
            // directory whose name only looks like an archive.
            if ( tfile.isArchive() && barefile.isFile() )
            {
                // Each archive file entered adds one level, whether or not it is selected.
                scanDepth++;

                if ( Selector.Selection.SELECTED.equals( selection ) )
                {
                    log.debug( PATHS, "Scanning {}...", getPathToLog( file, path ) );
                    stats.archives.incrementAndGet();
                    item = new DirectoryScanItem();

                    // Only an archive reached with scanDepth 1, meaning no on-disk directory or
                    // other archive was entered before it, takes the dependency flag and id.
                    if ( scanDepth <= 1 )
                    {
                        item.setDependency( dependency );
                    }

                    if ( id != null && scanDepth <= 1 )
                    {
                        item.setId( id );
                    }

                    // The archive path is shown only when the hidden-archive-name selector selects
                    // it; otherwise a name hash may stand in.
                    boolean archiveName = Selector.Selection.SELECTED.equals(
                                config.hiddenArchiveNamesPathSelector.isSelected(
                                        getPrefixedPath( path ) ) );

                    if ( archiveName )
                    {
                        setScanItemPath( item, path );
                    }
                    else
                    {
                        if ( config.nameHashes )
                        {
                            setScanItemNameHash( item, tfile );
                        }
                    }

                    // Unlike hidden files, archives are still recorded when the proprietary
                    // selector excludes their path, just flagged as proprietary.
                    boolean isProprietary = Selector.Selection.EXCLUDED.equals(
                            config.proprietaryRegexSelector.isSelected( getPrefixedPath( path ) ) );
                    if ( isProprietary )
                    {
                        // mark item as proprietary
                        item.setProprietary( true );
                    }

                    if ( config.fileSizes )
                    {
                        setScanItemSize( item, tfile );
                    }

                    item.setLastModified( tfile.lastModified() );

                    if ( config.hashFiles )
                    {
                        setScanItemHash( item, tfile, path );

                        // avoid re-scanning the same file twice for the same session,
                        // but still record it/index it each time
                        Set<String> fileHashes = scanSession.getFileHashes();

                        if ( fileHashes != null )
                        {
                            // An archive whose SHA-1 is already in the session set is written as a
                            // plain reference and not entered; a null set disables this check.
                            if ( fileHashes.contains( item.getSha1() ) )
                            {
                                log.debug(
                                        "Adding reference to file {} with a hash of {} that has already been scanned",
                                        item.getPath(), item.getSha1() );
                                this.addScanItem( item );
                                return null;
                            }
                            else
                            {
                                fileHashes.add( item.getSha1() );
                            }
                        }
                    }

                    if ( config.pomProperties )
                    {
                        processPomProperties( item, tfile );
                    }

                    // The archive item is opened before the depth and jar checks below, so an
                    // archive that is too deep, or a jar whose contents are skipped, is still
                    // recorded and later closed by leaveDirectory.
                    startDir( item, file );
                    items = item;
                    // Entries inside the archive get paths relative to it: for path "lib/a.jar" (9
                    // characters) parentPath becomes 10, so "lib/a.jar/x/Y.class" is recorded as
                    // "x/Y.class"; an archive at the walk root uses 0.
                    parentPath = !path.isEmpty() ? path.length() + 1 : 0;

                    // jar files are only recursed into when resource details are requested
                    if ( getPrefixedPath( path ).endsWith( ".jar" ) && !config.resourceDetails )
                    {
                        return null;
                    }
                }
            }
            else if ( tfile.getEnclArchive() == null )
            {
                // On-disk directories, including ones merely named like archives, are counted and
                // add one level; directories inside an archive add none.
                stats.directories.incrementAndGet();
                scanDepth++;
            }

            // Limits are checked after the increments, so with maxDepth 3 the root directory (1)
            // and two levels below it (2 and 3) are entered, while a fourth level reaches 4 and is
            // skipped.
            if ( scanDepth > config.maxDepth )
            {
                log.info( "Not recursing into {}, maximum scan depth reached", getPathToLog( file, path ) );
                return null;
            }

            if ( symlinkDepth > config.maxSymlinkDepth )
            {
                log.info( "Not recursing into {}, maximum symlink depth reached", getPathToLog( file, path ) );
                return null;
            }

            // Returning this when nothing changed lets siblings share one visitor; the walker
            // calls leaveDirectory on the visitor whose enterDirectory ran, which owns any
            // directoryMap entry made here.
            if ( items != this.items || scanDepth != this.scanDepth || symlinkDepth != this.symlinkDepth
                    || included != this.included )
            {
                return new FileVisitor( scanSession, items, parentPath, scanDepth, symlinkDepth, included, prefix, id,
                    dependency, config, stats, digester, anonymizer, log, manifestContentProcessor );
            }
            else if ( throwTestErrors )
            {
                throw new RuntimeException( "InsightFileVisitor.enterDirectory error on " + path );
            }

            return this;
        }
        catch ( RuntimeException e )
        {
            // On failure the directory is still entered with the current visitor, and any archive
            // item already built goes to handleError.
            handleError( file, e, item, path );
        }

        return this;
    }

    /**
     * Closes the writer item opened for this directory, if any, then asks ScanUtils to unmount the
     * TFile; the walker calls it even when enterDirectory returned null.
     */
    void leaveDirectory( File file, String path )
        throws IOException
    {
        endDir( file );
        ScanUtils.unmount( (TFile) file, log, getPathToLog( file, path ) );
    }

    /**
     * Entries inside archives are never symlinks. The parent is canonicalized first so that only
     * the last path element is tested: /a/link pointing to /b/dir counts, while /x/dir below a
     * symlinked /x does not. An IOException is logged and treated as no symlink.
     */
    private boolean isSymlink( TFile file, String path )
    {
        if ( file.getEnclArchive() != null )
        {
            return false;
        }
        try
        {
            File parent = file.getAbsoluteFile().getParentFile();
            File f = parent == null ? file : new File( parent.getCanonicalFile(), file.getName() );

            return !f.getCanonicalFile().equals( f.getAbsoluteFile() );
        }
        catch ( IOException e )
        {
            log.warn( "Failed to test {} for symlink: {}", getPathToLog( file, path ), e.getMessage() );
            log.debug( "Error details", e );
        }
        return false;
    }

    /**
     * Reads each META-INF/maven/<group>/<artifact>/pom.properties inside the archive and adds one
     * Maven ArtifactId per readable file; missing keys become empty strings, an absent folder adds
     * nothing, and a file that fails to read is logged and skipped.
     */
    private void processPomProperties( ScanItem item, TFile file )
    {
        File maven = new TFile( file, "META-INF/maven" );

        File[] gids = maven.listFiles();
        if ( gids == null )
        {
            return;
        }

        for ( File gid : gids )
        {
            File[] aids = gid.listFiles();
            if ( aids == null )
            {
                continue;
            }

            for ( File aid : aids )
            {
                TFile propFile = new TFile( aid, "pom.properties" );
                if ( propFile.isFile() )
                {
                    try ( InputStream is = new TFileInputStream( propFile ) )
                    {
                        Properties pomProps = new Properties();
                        pomProps.load( is );

                        String groupId = pomProps.getProperty( "groupId", "" );
                        String artifactId = pomProps.getProperty( "artifactId", "" );
                        String version = pomProps.getProperty( "version", "" );

                        ArtifactId id = ArtifactId.maven( groupId, artifactId, version );
                        if ( config.anonymizeArtifactIds )
                        {
                            id.setId( anonymizer.anonymizeArtifactId( id.getId() ) );
                        }
                        item.addId( id );
                    }
                    catch ( IOException e )
                    {
                        log.warn( "Failed to read {}: {}", propFile, e.getMessage() );
                        log.debug( "Error details", e );
                    }
                }
            }
        }
    }

    private void setScanItemPath( ScanItem item, String path )
    {
        String itemPath = getPathForScanItem( path );
        item.setPath( itemPath );
    }

    /**
     * Root-level items and the manifest processor's visitor use the full prefixed path; inside an
     * archive, the archive's own path and slash are cut off.
     */
    private String getPathForScanItem( String path )
    {
        if ( parentPath < 0 )
        {
            return getPrefixedPath( path );
        }
        return path.substring( parentPath );
    }

    private void setScanItemSize( ScanItem item, TFile file )
    {
        long itemSize = TFileUtils.dataLength( file );
        item.setSize( itemSize );
    }

    /**
     * Hashes only the bare file name, not its path.
     */
    private void setScanItemNameHash( ScanItem item, TFile file )
    {
        String nameHash = anonymizer.hash( file.getName() );
        item.setNameSha1( nameHash );
    }

    /**
     * Any failure while hashing becomes a CannotCalculateChecksumException naming the logged path.
     */
    private void setScanItemHash( ScanItem item, TFile file, String path )
    {
        try
        {
            ScanUtils.setHash( item, file, digester, config.hashTypes );
        }
        catch ( Exception e )
        {
            throw new CannotCalculateChecksumException( getPathToLog( file, path ), e );
        }
    }

    /**
     * With a scan writer the item is opened as a stream and remembered in this visitor's
     * directoryMap so endDir can close it; without one it joins the current container at once and
     * is then filled through the child visitor's items.
     */
    private void startDir( DirectoryScanItem item, File file )
        throws IOException
    {
        if ( scanSession.getScanWriter() != null )
        {
            directoryMap.put( file, true );
            scanSession.getScanWriter().openDirectoryScanItem( item, file );
        }
        else
        {
            addScanItem( item );
        }
    }

    /**
     * Only closes directories this visitor opened, so leaving a plain directory or a deduplicated
     * archive does nothing here.
     */
    private void endDir( File file )
        throws IOException
    {
        if ( scanSession.getScanWriter() != null && directoryMap.containsKey( file ) )
        {
            scanSession.getScanWriter().closeDirectoryScanItem( file );
            directoryMap.remove( file );
        }
    }

    /**
     * Null items, from visits that returned before building one, are ignored. Without a writer,
     * adds are synchronized on the container so additions from more than one thread to the same
     * container are serialized.
     */
    private void addScanItem( ScanItem item )
        throws IOException
    {
        if ( item != null )
        {
            if ( scanSession.getScanWriter() != null )
            {
                scanSession.getScanWriter().writeScanItem( item );
            }
            else
            {
                synchronized ( items )
                {
                    items.addItem( item );
                }
            }
        }
    }

    /**
     * Same state as this visitor except parentPath -1, so includeResourceName checks use full
     * prefixed paths.
     */
    private FileVisitor buildProcessorFileVisitor()
    {
        return new FileVisitor( scanSession, items, -1, scanDepth, symlinkDepth, included, prefix, id, dependency, config,
            stats, digester, anonymizer, log, manifestContentProcessor );
    }

    /**
     * Static, so it affects every visitor; when true, visitFile and enterDirectory throw
     * RuntimeExceptions that pass through handleError.
     */
    private static boolean throwTestErrors = false;

    public static void setThrowTestErrors( boolean throwTestErrors )
    {
        FileVisitor.throwTestErrors = throwTestErrors;
    }

}
