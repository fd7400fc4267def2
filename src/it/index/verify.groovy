def module = new groovy.xml.XmlSlurper().parse(new File(basedir, 'target/index-1.0.insightModule'))
assert module.@formatVersion == '1.0' && module.@id == 'it:index:jar:1.0' && module.@idKind == 'maven'
assert new File(module.@pathname.text()) == basedir.canonicalFile
assert module.builderInfo.entry.collect { it.string[0].text() + '=' + it.string[1] } as Set == ['clm.tool=maven', 'clm.version=1.0.0-SNAPSHOT'] as Set
assert module.producedArtifacts.artifact.@id == 'it:index:jar:1.0'
assert new File(module.producedArtifacts.artifact.@pathname.text()).name == 'index-1.0.jar'
def monitored = { m -> m.consumedArtifacts.artifact.collectEntries { [it.@id.text(), it.@monitored.text()] } }
assert monitored(module) == ['com.thoughtworks.xstream:xstream:jar:1.4.21': 'true', 'io.github.x-stream:mxparser:jar:1.2.2': 'true',
    'xmlpull:xmlpull:jar:1.1.3.1': 'true', 'com.google.code.gson:gson:jar:2.11.0': 'false',
    'com.google.errorprone:error_prone_annotations:jar:2.27.0': 'false', 'org.opentest4j:opentest4j:jar:1.3.0': 'false']
def xstream = module.dependencies.dependency.find { it.@id == 'com.thoughtworks.xstream:xstream:jar:1.4.21' }
assert xstream.@direct == 'true' && xstream.@pathname.text().endsWith('xstream-1.4.21.jar')
assert xstream.dependency.@id == 'io.github.x-stream:mxparser:jar:1.2.2' && xstream.dependency.@direct == 'false'
assert module.dependencies.dependency.find { it.@id == 'io.github.x-stream:mxparser:jar:1.2.2' }.dependency.@id == 'xmlpull:xmlpull:jar:1.1.3.1'
assert module.dependencies.dependency.size() == 6

assert !new File(basedir, 'target/skipped.xml').exists()
assert monitored(new groovy.xml.XmlSlurper().parse(new File(basedir, 'target/test.xml')))['org.opentest4j:opentest4j:jar:1.3.0'] == 'true'
assert new File(basedir, 'build.log').text.contains('Unable to parse additional scope [bogus], valid additional scopes are [provided, system, test]')
