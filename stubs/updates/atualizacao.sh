# Stand-in for the file that the update server hands out: prints a line, so the launch can be seen.
echo "atualizacao.sh executado em $(pwd)"
