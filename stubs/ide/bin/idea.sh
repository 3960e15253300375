#!/bin/sh
# Stand-in for the IDE launcher (the IDE is a host program and is not rebuilt here). Exits 1 when
# IDEA_VM_OPTIONS names no file; otherwise writes its arguments and its environment to idea.log in
# the folder that the -Didea.log.path line of that file names, and exits 0.
if [ ! -f "$IDEA_VM_OPTIONS" ]; then
  echo "IDEA_VM_OPTIONS names no file: '$IDEA_VM_OPTIONS'" >&2
  exit 1
fi
log_dir=$(sed -n 's/^-Didea\.log\.path=//p' "$IDEA_VM_OPTIONS" | tail -n 1)
{
  echo "# arguments"
  printf '%s\n' "$@"
  echo "# environment"
  env
} > "$log_dir/idea.log"
