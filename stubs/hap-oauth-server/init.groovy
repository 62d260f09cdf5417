// Sample script in the stand-in hap-oauth-server jar (stubs/nexus.py).
println 'init'
