#!/usr/bin/env python3
"""Lays out the sources that the build compiles: every file under src/main/java that src/build/excluded.txt
does not name, as symbolic links in one folder (the Kotlin and Java compilers take that folder).
excluded.txt: one path a line, relative to src/main/java; a line '## reason' heads the paths below it.
usage: included-sources.py BASEDIR OUT_DIR (the environment's ZX_EXCLUDED may name another list, relative to BASEDIR)"""
import os, sys
base, out = sys.argv[1], sys.argv[2]
src = os.path.join(base, 'src/main/java')
excluded = set()
for line in open(os.path.join(base, os.environ.get('ZX_EXCLUDED', 'src/build/excluded.txt')), encoding='utf-8'):
    line = line.strip()
    if line and not line.startswith('#'):
        if not os.path.exists(os.path.join(src, line)):
            sys.exit(f'excluded.txt names a file that is not there: {line}')
        excluded.add(line)
want = {}
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        if rel not in excluded:
            want[rel] = os.path.join(root, f)
have = set()
for root, _, files in os.walk(out):
    for f in files:
        p = os.path.join(root, f); rel = os.path.relpath(p, out)
        if rel in want and os.path.islink(p) and os.readlink(p) == want[rel]:
            have.add(rel)
        else:
            os.remove(p)
for rel, target in want.items():
    if rel not in have:
        p = os.path.join(out, rel)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        os.symlink(target, p)
print(f'included-sources: {len(want)} files compiled, {len(excluded)} left out')
