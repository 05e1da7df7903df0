#!/usr/bin/env python3
"""Gradle-like resolution of the Android dependency graph, printed as a flat Maven <dependencies> list.

Maven cannot resolve androidx graphs as Gradle does: BOMs manage type jar while Gradle POMs ask for
type aar, POMs often name AAR-only artifacts without <type>aar</type>, atomic groups use exact ranges
[x] and Maven's nearest-wins picks old versions. So we compute "highest version wins" ourselves from
the POMs (fetched through mvn) and declare every artifact directly with <exclusions>*:*</exclusions>.
usage: flatten-deps.py roots.txt [pom.xml]   (roots.txt: 'main|test g:a:v' lines)
       without pom.xml it prints the list; with it, it rewrites the part between FLAT-BEGIN and FLAT-END
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
REPO = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
SKIP = {('org.jetbrains.kotlin', 'kotlin-stdlib'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk7'),
        ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk8'), ('org.jetbrains.kotlin', 'kotlin-stdlib-common'),
        ('org.jetbrains', 'annotations'), ('org.jetbrains.kotlin', 'kotlin-android-extensions-runtime'),
        # not served here: its 6 classes are in stubs/
        ('dev.chrisbanes.haze', 'haze-utils'), ('dev.chrisbanes.haze', 'haze-utils-android')}

CRAWL = ('androidx.', 'org.jetbrains.kotlinx', 'org.jspecify', 'com.google.guava', 'io.coil-kt', 'com.mikepenz',
         'dev.chrisbanes', 'org.jetbrains.compose', 'org.jetbrains.androidx', 'com.google.accompanist')

def vkey(v):
    m = re.match(r'([\d.]+)(?:-(.*))?$', v)
    nums = [int(x) for x in m.group(1).split('.') if x] if m else [0]
    q = (m.group(2) if m else v) or ''
    rank = 0 if q.startswith('alpha') else 1 if q.startswith('beta') else 2 if q.startswith('rc') else 3
    return (nums + [0] * (4 - len(nums)), rank, q)

def pom_path(g, a, v):
    return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'],
                       stdout=sys.stderr, stderr=sys.stderr)
    if not os.path.exists(p):   # an old version the registry lacks: a higher one wins anyway
        return 'aar', [], []
    root = ET.parse(p).getroot()
    t = lambda e, n: (e.find(NS + n).text.strip() if e.find(NS + n) is not None and e.find(NS + n).text else None)
    packaging = t(root, 'packaging') or 'jar'
    cons = []   # Gradle constraints are published as <dependencyManagement>: they keep atomic groups aligned
    dm = root.find(NS + 'dependencyManagement')
    if dm is not None and dm.find(NS + 'dependencies') is not None:
        for d in dm.find(NS + 'dependencies'):
            cv = t(d, 'version')
            if cv and '${' not in cv and t(d, 'scope') != 'import':
                cons.append((t(d, 'groupId'), t(d, 'artifactId'), cv.strip('[]()').split(',')[0]))
    deps = []
    ds = root.find(NS + 'dependencies')
    for d in (ds if ds is not None else []):
        scope = t(d, 'scope') or 'compile'
        if scope not in ('compile', 'runtime') or t(d, 'optional') == 'true':
            continue
        ver = t(d, 'version')
        if ver and '${' in ver:
            ver = None
        if ver:
            ver = ver.strip('[]()').split(',')[0]
        deps.append((t(d, 'groupId'), t(d, 'artifactId'), ver, t(d, 'type') or 'jar', scope))
    return packaging, deps, cons

def resolve(best, roots):
    edges, ptype, kmp_root = {}, {}, set()
    changed = True
    while changed:
        changed = False
        seen, stack, constraints = set(), list(roots), []
        while stack:
            g, a = stack.pop()
            if (g, a) in seen: continue
            seen.add((g, a))
            v = best[(g, a)]
            if not g.startswith(CRAWL):   # plain Maven libraries (junit, hamcrest...): Maven resolves them
                ptype[(g, a)] = 'jar'; edges[(g, a)] = []; continue
            packaging, deps, cons = pom(g, a, v)
            constraints += cons
            ptype[(g, a)] = packaging
            kids = []
            for dg, da, dv, dt, ds in deps:
                if (dg, da) in SKIP: continue
                if dg == g and da in (a + '-android', a + '-jvm') and dv == v:
                    kmp_root.add((g, a))   # Kotlin multiplatform root: classes live in -android / -jvm
                if dv and ((dg, da) not in best or vkey(dv) > vkey(best[(dg, da)])):
                    best[(dg, da)] = dv; changed = True
                if (dg, da) in best:
                    kids.append((dg, da)); stack.append((dg, da))
            edges[(g, a)] = kids
        for cg, ca, cv in constraints:
            if (cg, ca) in seen and vkey(cv) > vkey(best[(cg, ca)]):
                best[(cg, ca)] = cv; changed = True
    return edges, ptype, kmp_root

def reach(roots, edges):
    out, stack = set(), list(roots)
    while stack:
        k = stack.pop()
        if k in out: continue
        out.add(k); stack.extend(edges.get(k, []))
    return out

lines = [l.split() for l in open(sys.argv[1]) if l.strip() and not l.startswith('#')]
best, main_roots, test_roots = {}, [], []
for scope, gav in lines:
    g, a, v = gav.split(':'); best[(g, a)] = v
    (main_roots if scope == 'main' else test_roots).append((g, a))
edges, ptype, kmp_root = resolve(best, main_roots + test_roots)
main = reach(main_roots, edges)
allr = reach(main_roots + test_roots, edges)
lines_out = []
lines_out.append('    <!-- generated by src/build/flatten-deps.py from src/build/android-roots.txt -->')
for k in sorted(allr, key=lambda k: (k not in main, k)):
    if k in kmp_root: continue
    g, a = k
    typ = '<type>aar</type>' if ptype.get(k) == 'aar' else ''
    scope = '' if k in main else '<scope>test</scope>'
    excl = '' if not g.startswith(CRAWL) else '<exclusions>'
    lines_out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{best[k]}</version>{typ}{scope}'
          + ('</dependency>' if not excl else '') + (f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>' if excl else ''))

text = '\n'.join(lines_out) + '\n'
if len(sys.argv) > 2:
    p = open(sys.argv[2]).read()
    a = p.index('    <!-- FLAT-BEGIN -->\n') + len('    <!-- FLAT-BEGIN -->\n'); b = p.index('    <!-- FLAT-END -->')
    open(sys.argv[2], 'w').write(p[:a] + text + p[b:])
else:
    sys.stdout.write(text)
