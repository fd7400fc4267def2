import java.security.MessageDigest
import java.util.zip.GZIPInputStream

def read = { String path -> new groovy.xml.XmlSlurper().parse(new GZIPInputStream(new FileInputStream(new File(basedir, path)))) }
def sha1 = { File file -> MessageDigest.getInstance('SHA-1').digest(file.bytes).encodeHex().toString() }
def scan = read('target/sonatype/build-scan.xml.gz')
def log = new File(basedir, 'build.log').text

// attached, so install put it in the local repository
assert sha1(new File(localRepositoryPath, 'it/attach/1.0/attach-1.0-sonatype-clm-scan.xml.gz')) == sha1(new File(basedir, 'target/sonatype/build-scan.xml.gz'))

assert scan.configuration.property.find { it.@name == 'foo' }.@value == '1'
def head = 'git rev-parse HEAD'.execute(null, basedir).text.trim()
assert scan.metadata.@commitHash == head || System.getenv().containsValue(scan.metadata.@commitHash.text())

def module = scan.module
assert module.@id == 'it:attach:jar:1.0' && module.@idKind == 'maven' && new File(module.@basedir.text()) == basedir.canonicalFile
assert module.dependency.collect { it.@id.text() + ' ' + it.@direct } == ['org.apache.commons:commons-lang3:jar:3.17.0 true', 'it:corrupt:jar:1 true']

// consumed: a dependency with the Maven id from its pom.properties; jars are not entered
def lang = module.item.find { it.@path == 'commons-lang3-3.17.0.jar' }
assert lang.@dependency == 'true' && lang.@id == 'org.apache.commons:commons-lang3:jar:3.17.0'
assert lang.@sha1 == sha1(new File(localRepositoryPath, 'org/apache/commons/commons-lang3/3.17.0/commons-lang3-3.17.0.jar'))
assert lang.artifactId.@id == 'org.apache.commons:commons-lang3:3.17.0' && lang.item.size() == 0
// an archive that can't be opened is scanned as a plain file, and the scan goes on
assert log.contains("Could not open ${basedir}/corrupt.jar as an archive. Will scan it as regular file.")
assert module.item.find { it.@path == 'corrupt.jar' }.@sha1 == sha1(new File(basedir, 'corrupt.jar'))

// produced: the jar and the zip, whose archives nest inside it
assert module.item.find { it.@path == 'target/attach-1.0.jar' }.@sha1.text() ==~ /[0-9a-f]{40}/
def zip = module.item.find { it.@path == 'target/attach-1.0-bundle.zip' }
def entry = { parent, String path -> parent.item.find { it.@path == path } }
assert entry(zip, 'nested.jar').artifactId.@id == 'it:nested:1.0'
assert entry(entry(zip, 'data.tar.gz'), 'hello.txt').@size == '6'
def image = entry(zip, 'image.tar')
assert image.item.collect { it.@path.text() } == ['bbb/layer.tar', 'aaa/layer.tar', 'manifest.json']
assert entry(entry(image, 'aaa/layer.tar'), 'etc/a.txt').@sha1 == sha1(new File(basedir, 'parts/layer-a/etc/a.txt'))
// names under the proprietary package are left out
assert entry(zip, 'classes/org/ok/Open.class') != null && zip.item.findAll { it.@noPathReason != '' }.size() == 1
assert scan.summary.count.find { it.@name == 'classFiles' }.@value == '2'
assert scan.summary.@startTime.toLong() <= scan.summary.@endTime.toLong() && scan.summary.@javaRuntime != ''

// before package, the goal warns and still scans
assert log.contains("It seems the build has not reached the 'package' lifecycle phase yet.")
assert read('target/early.xml.gz').module.item.size() == 1

// dependency manifests carry their processor's output, names under the proprietary package left out
def content = { String name, String type -> def item = entry(zip, 'manifests/' + name); assert item.content.@type == type; item.content.text() }
def purls = { String name, String type -> (content(name, type) =~ /<purl>([^<]*)<\/purl>/).collect { it[1] } }
assert purls('pom.xml', 'MAVEN_POM_FILE') == ['pkg:maven/org.apache.commons/commons-lang3@3.14.0', 'pkg:maven/io.netty/netty-epoll@4.1?classifier=linux']
assert purls('build.gradle', 'GRADLE_BUILD_FILE') == ['pkg:maven/org.apache.commons/commons-lang3@3.14.0', 'pkg:maven/commons-io/commons-io@2.16.1',
    'pkg:maven/org.lwjgl/lwjgl@3.3.3?classifier=natives-linux', 'pkg:maven/org.yaml/snakeyaml@2.2']
assert purls('App.csproj', 'NUGET_CSPROJ_FILE') == ['pkg:nuget/Newtonsoft.Json@13.0.3', 'pkg:nuget/Serilog@3.1.1', 'pkg:nuget/log4net@2.0.15.0', 'pkg:nuget/MSXML2@6.0']
assert purls('packages.config', 'NUGET_PACKAGES_CONFIG_FILE') == ['pkg:nuget/EntityFramework@6.4.4']
assert content('package-lock.json', 'NPM_PACKAGE_LOCK_FILE') == '{"dependencies":{"express":{"version":"4.18.2","dependencies":{"debug":{"version":"2.6.9"}}}}}'
assert content('package.json', 'JAVASCRIPT_PACKAGE_JSON_FILE') == '{"name":"web","version":"1.0.0","dependencies":{"express":"^4.18.2"}}'
assert content('go.sum', 'GO_MODULE_FILE') == 'github.com/google/uuid v1.6.0\ngolang.org/x/text v0.14.0'
