#!/usr/bin/env python3
"""Writes the README's list of the first-commit files left out of the build, from src/build/excluded.txt
(between the markers EXCLUDED-BEGIN and EXCLUDED-END): a folder whose files are all out is named once.
usage: readme-excluded.py [--check]   (--check: exit 1 when the README does not agree with the list)"""
import collections, os, sys
src = 'src/main/java'
reason, out = '', collections.OrderedDict()
for line in open('src/build/excluded.txt', encoding='utf-8'):
    line = line.strip()
    if line.startswith('##'):
        reason = line[2:].strip()
    elif line and not line.startswith('#'):
        out.setdefault(reason, []).append(line)
lines = []
for reason, paths in out.items():
    lines.append(f'- {reason}:')
    by_dir = collections.defaultdict(list)
    for p in paths:
        by_dir[os.path.dirname(p)].append(p)
    for d in sorted(by_dir):
        files = sorted(f for f in os.listdir(os.path.join(src, d)) if os.path.isfile(os.path.join(src, d, f)))
        if len(by_dir[d]) == len(files) and len(files) > 1:
            lines.append(f'  - `{d or "."}/*` ({len(files)} files)')
        else:
            lines.extend(f'  - `{p}`' for p in sorted(by_dir[d]))
text = '\n'.join(lines) + '\n'
readme = open('README.md', encoding='utf-8').read()
a = readme.index('<!-- EXCLUDED-BEGIN -->\n') + len('<!-- EXCLUDED-BEGIN -->\n'); b = readme.index('<!-- EXCLUDED-END -->')
if '--check' in sys.argv:
    sys.exit(0 if readme[a:b] == text else 'README.md does not agree with src/build/excluded.txt: run python3 src/build/readme-excluded.py')
open('README.md', 'w', encoding='utf-8').write(readme[:a] + text + readme[b:])
