document.getElementById('app').textContent = 'Apex portal';
