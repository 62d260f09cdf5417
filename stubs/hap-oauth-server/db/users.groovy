// Sample script in a nested folder of the stand-in hap-oauth-server jar (stubs/nexus.py).
println 'users'
