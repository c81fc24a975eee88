/* Base styles of graphics pages for locales with large fonts; serialized to fplarge.styles. */
body { font-family: Arial, Helvetica, sans-serif; font-size: 12pt; color: #000000; background-color: #FFFFFF }
a { color: #0000FF; text-decoration: underline }
td { font-family: Arial, Helvetica, sans-serif; font-size: 12pt }
