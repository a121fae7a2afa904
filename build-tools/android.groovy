// Android's side of the Maven build, run by gmavenplus at process-resources:
// 1. each resolved aar's classes.jar goes into target/classes (test-scope aars into test-classes);
// 2. Debian's aapt makes R.java and a resource apk from the SDK's manifest and resources;
// 3. gcc builds the native signature engine stand-in (stubs/native) into target/native;
// 4. Robolectric's test_config.properties points at the manifest and the resource apk.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def base = project.basedir

// Writes the entries of a zip stream whose names pass `keep` below `dest`, keeping files already there.
def unzip = { InputStream input, File dest, Closure keep ->
    def zin = new ZipInputStream(input)
    for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
        def out = new File(dest, e.name)
        if (e.directory || !keep(e.name) || out.exists()) continue
        out.parentFile.mkdirs()
        out.bytes = zin.readAllBytes()
    }
}

def run = { List cmd ->
    def p = cmd.execute(null, base)
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.join(' ')} failed:\n$out")
}

def aarRes = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def into = a.scope == 'test' ? testClasses : classes
    def zip = new ZipFile(a.file)
    unzip(zip.getInputStream(zip.getEntry('classes.jar')), into) { !it.startsWith('META-INF/') || it.endsWith('.kotlin_module') }
    if (a.artifactId == 'work-runtime') {
        def res = new File(target, "aars/${a.artifactId}")
        unzip(a.file.newInputStream(), res) { it.startsWith('res/') }
        aarRes << new File(res, 'res')
    }
    zip.close()
}

def manifest = new File(target, 'AndroidManifest.xml')
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text
        .replace('${sdkVersion}', project.version)
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
            '-S', new File(base, 'src/main/res').path]
aarRes.each { aapt += ['-S', it.path] }
aapt += ['-I', project.properties['framework.res'], '--extra-packages', 'androidx.work',
         '-J', gen.path, '-F', apk.path]
run(aapt)

def nativeDir = new File(project.properties['native.dir'])
nativeDir.mkdirs()
def javaHome = System.getProperty('java.home')
run(['gcc', '-shared', '-fPIC', '-O2', "-I$javaHome/include", "-I$javaHome/include/linux",
     '-o', new File(nativeDir, 'libCyvoRioAntivirusSdk_Signature.so').path,
     new File(base, 'stubs/native/signature_engine.c').path, '-lsqlite3', '-lcrypto', '-lpthread'])

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.cyvorio.pwendpointsdk\n"
