[playlist]
NumberOfEntries=2
File1=http://beach.example/stream/silence.mp3
Title1=Beach Chill
Length1=-1
File2=http://beach2.example/stream/silence.mp3
Title2=Beach Chill (backup)
Length2=-1
Version=2
