import java.util.zip.GZIPInputStream

context.stubs*.destroy()
def log = new File(basedir, 'build.log').text
def stubLog = new File(basedir, 'stub-8070.log').text

// release: a warn policy logs the summary as a warning and the result file is written
assert log.readLines().find { it.contains(' reports policy warning') }.startsWith('[WARNING] ')
assert log.contains(" reports policy warning due to policy 'License-Review' (threat level 5) on component org.apache.commons:commons-lang3:3.17.0\nPolicy Action: WARN\n"
    + 'Number of components affected: 1 critical, 1 severe, 0 moderate\nNumber of open policy violations: 1 critical, 1 severe, 0 moderate\n'
    + 'Number of grandfathered policy violations: 0\nThe detailed report can be viewed online at http://localhost:8070/api/evaluations/1')
def result = new groovy.json.JsonSlurper().parse(new File(basedir, 'target/result.json'))
assert result.applicationId == 'app' && result.policyAction == 'WARN' && result.severeComponentCount == 1 && result.alerts.size() == 1
// the scan holds third-party content (the poms inside the entered jars)
assert stubLog.contains('POST /api/applications/app/evaluations?stage=release&thirdParty=true (admin) -> 202')

// build: through the settings.xml proxy, with the encrypted password of the settings.xml server, a fail policy fails the build
assert stubLog.contains('GET http://policy.invalid:8070/api/version (admin) -> 200')
assert log.contains(" reports policy failing due to policy 'Security-High' (threat level 9) on component com.google.code.gson:gson:2.11.0\n")
assert log.contains('Policy Action: FAIL\nNumber of components affected: 1 critical, 1 severe, 0 moderate\n')

// one scan of both modules: the server's proprietary package keeps its class names out, and a jar met again is not entered
def scan = new groovy.xml.XmlSlurper().parse(new GZIPInputStream(new FileInputStream(new File(basedir, 'target/sonatype/build-scan.xml.gz'))))
assert scan.configuration.property.find { it.@name == 'proprietaryPackages' }.@value == 'com.example.secret'
assert scan.module.collect { it.@id.text() } == ['it:evaluate:pom:1.0', 'it:m1:jar:1.0', 'it:m2:jar:1.0']
def m1 = scan.module[1].item.find { it.@path == 'target/m1-1.0.jar' }
assert m1.item.find { it.@path == 'com/example/open/Shown.class' } != null && m1.item.findAll { it.@noPathReason != '' }.size() == 1
def lang = scan.module.item.findAll { it.@path == 'commons-lang3-3.17.0.jar' }
assert lang.size() == 3 && lang[0].item.size() > 100 && lang[1].item.size() == 0 && lang[2].item.size() == 0

// each of these ends as the goal says
assert log.contains("Stage 'nightly' is not valid.")
assert log.contains('Only basic or PKI authentication can be enabled at a time, not both.')
assert log.contains('Server version 1.60.0 is not supported, version 1.69.0 or newer is required.')
assert log.contains('Could not find or create an application with ID app2. Please check your application ID and permissions.')
assert log.contains('Maven is running in offline mode, skipping policy evaluation')
assert log.contains(': status code: 401, reason phrase: Unauthorized')
// a missing stage fails with the goal's own message
assert log.contains("Stage 'null' is not valid.")
